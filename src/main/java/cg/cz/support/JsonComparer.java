/*
 * Tests two JSON objects for deep equality, logging both inputs and the result at debug level.
 */
package cg.cz.support;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonComparer {

	private final static Logger log = LoggerFactory.getLogger(JsonComparer.class);

	public static boolean equals(JSONObject originalCard,
			JSONObject originalReferenceCard) {
		log.debug(String.format("originalCard:%s", originalCard.toString()));
		log.debug(String.format("originalReferenceCard:%s",
				originalReferenceCard.toString()));
		// The one-way check is run both ways, so keys present only in the second object also fail.
		boolean result = compareJObject(originalCard, originalReferenceCard)
				&& compareJObject(originalReferenceCard, originalCard);

		log.debug(String.format("JsonComparer.equals result:%s", result));

		return result;
	}

	/**
	 * Iterates the first object's keys and stops at the first mismatch; nested objects recurse
	 * through this one-way check, and arrays use the library's similar.
	 */
	private static boolean compareJObject(JSONObject originalCard,
			JSONObject originalReferenceCard) {
		boolean result = true;
		for (String key : originalCard.keySet()) {
			Object left = originalCard.get(key);
			Object right = originalReferenceCard.opt(key);

			if (left == null) {
				if (right == null) {
					continue;
				}
				result = false;
				break;
			}

			if (left instanceof JSONObject) {
				if (!(right instanceof JSONObject)
						|| !compareJObject((JSONObject) left, (JSONObject) right)) {
					result = false;
					break;
				}
				continue;
			}

			if (left instanceof JSONArray) {
				if (!(right instanceof JSONArray)
						|| !((JSONArray) left).similar(right)) {
					result = false;
					break;
				}
				continue;
			}

			// Plain equals is type-sensitive, so an Integer and a Long of equal value differ.
			if (!left.equals(right)) {
				result = false;
				break;
			}

		}

		return result;
	}

}
