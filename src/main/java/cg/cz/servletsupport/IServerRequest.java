/*
 * Empty marker interface, implemented by the request classes here and also by
 * SetCardServerResponse.
 */
package cg.cz.servletsupport;

public interface IServerRequest {
}
