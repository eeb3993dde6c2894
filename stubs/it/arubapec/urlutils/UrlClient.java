// Stand-in for the HTTP client handle that callers give GwClient; nothing calls a member of it.
package it.arubapec.urlutils;

public class UrlClient {
}
