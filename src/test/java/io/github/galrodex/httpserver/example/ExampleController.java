/*
 * Declares one route per binding style (query parameters, path variables of several types, form
 * fields, and JSON or text bodies), plus a main that serves only this controller. Every handler
 * takes the FullHttpRequest first, followed by its annotated parameters. A route with no
 * responseType is answered as application/json, as the tests check.
 */
package io.github.galrodex.httpserver.example;

import io.github.galrodex.httpserver.annotations.Body;
import io.github.galrodex.httpserver.annotations.DELETE;
import io.github.galrodex.httpserver.annotations.FieldParam;
import io.github.galrodex.httpserver.annotations.GET;
import io.github.galrodex.httpserver.annotations.POST;
import io.github.galrodex.httpserver.annotations.PUT;
import io.github.galrodex.httpserver.annotations.PathVariable;
import io.github.galrodex.httpserver.annotations.QueryParam;
import io.github.galrodex.httpserver.annotations.QueryParams;
import io.github.galrodex.httpserver.embeddedserver.ConfigurationBuilder;
import io.github.galrodex.httpserver.embeddedserver.Controller;
import io.github.galrodex.httpserver.embeddedserver.EmbeddedServer;
import io.netty.handler.codec.http.FullHttpRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Example controller - run it with: mvn -B test-compile exec:java
 */
public class ExampleController implements Controller {

    /**
     * Target of the JSON body in addNote, and also its returned value.
     */
    public static class Note {
        public String title;
        public String text;
    }

    @GET("/hello")
    public Map<String, String> hello(FullHttpRequest request, @QueryParam("name") String name) {
        return Collections.singletonMap("greeting", "Hello, " + name);
    }

    @GET(value = "/params", responseType = "text/plain")
    public Map<String, List<String>> params(FullHttpRequest request, @QueryParams Map<String, List<String>> params) {
        return params;
    }

    @GET(value = "/users/{id}/{since}/{active}/{name}", responseType = "text/plain")
    public String user(FullHttpRequest request, @PathVariable("id") int id, @PathVariable("since") long since,
                       @PathVariable("active") boolean active, @PathVariable("name") String name) {
        // For /users/7/9000000000/true/ann this gives user 7 ann since 9000000000 active.
        return "user " + id + " " + name + " since " + since + (active ? " active" : " inactive");
    }

    @POST(value = "/login", responseType = "text/plain")
    public String login(FullHttpRequest request, @FieldParam("user") String user, @FieldParam("age") int age) {
        return user + " is " + age;
    }

    @POST(value = "/notes", contentType = "application/json")
    public Note addNote(FullHttpRequest request, @Body Note note) {
        // Expects a title in the body, because a note without one makes toUpperCase throw.
        note.title = note.title.toUpperCase();
        return note;
    }

    @PUT(value = "/notes/{id}", contentType = "text/plain", responseType = "text/plain")
    public String putNote(FullHttpRequest request, @PathVariable("id") int id, @Body String text) {
        return "note " + id + ": " + text;
    }

    /**
     * Uses the same pattern as putNote, and the http method keeps the two routes apart.
     */
    @DELETE("/notes/{id}")
    public Map<String, Long> deleteNote(FullHttpRequest request, @PathVariable("id") long id) {
        // Answered as JSON, for example {"deleted":5} for /notes/5.
        return Collections.singletonMap("deleted", id);
    }

    public static void main(String[] args) throws Exception {
        ConfigurationBuilder builder = new ConfigurationBuilder().add(new ExampleController());
        builder.setMaxEventExecutors(4);
        // The first argument, if given, is the port; otherwise the port is 8080.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // start returns once the port is bound, so the message prints while the server keeps
        // running.
        new EmbeddedServer(builder.build()).start(port);
        System.out.println("Listening on port " + port);
    }
}
