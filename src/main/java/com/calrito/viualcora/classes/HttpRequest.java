package com.calrito.viualcora.classes;

/**
 * The HTTP client of the server tasks: the library com.github.kevinsawicki:http-request under the
 * name and constructor that the tasks use.
 */
public class HttpRequest extends com.github.kevinsawicki.http.HttpRequest {

    public HttpRequest(CharSequence url, String method) {
        super(url, method);
    }
}
