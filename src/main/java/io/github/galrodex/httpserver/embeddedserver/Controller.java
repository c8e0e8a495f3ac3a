package io.github.galrodex.httpserver.embeddedserver;

/**
 * Url mapping classes can be wrapped in this interface
 * this will mark important class - which shall contains
 * methods to handle requests.
 */

public interface Controller {
}
