/*
 * Collects controller instances and, once configure runs, scans each one's public methods for GET,
 * POST, PUT and DELETE annotations. It files one RequestConfig per annotation under its http
 * method. The resulting two-level map, read through getMethodRequestMap, stays empty until
 * configure is called after the add calls. The thread count for running handlers is carried
 * alongside it.
 */
package io.github.galrodex.httpserver.embeddedserver;

import io.github.galrodex.httpserver.annotations.DELETE;
import io.github.galrodex.httpserver.annotations.GET;
import io.github.galrodex.httpserver.annotations.POST;
import io.github.galrodex.httpserver.annotations.PUT;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the controllers and maps each of their annotated
 * methods to the http method and url pattern it handles.
 */
public class Configuration {

    /**
     * Kept in insertion order, and configure walks them in that order, so a later controller's
     * route with the same key replaces an earlier one's.
     */
    private final List<Controller> controllers = new ArrayList<>();
    // http method name -> (method|urlPattern|contentType -> request config)
    private final Map<String, Map<String, RequestConfig>> methodRequestMap = new HashMap<>();
    /**
     * Defaults to the number of available processors and is read by EmbeddedServer when start
     * runs.
     */
    private int maxEventExecutorsThreads = Runtime.getRuntime().availableProcessors();

    public static class RequestConfig {
        Controller controller;
        Method handlerMethod;
        String urlPattern;
        String urlRegex;
        String httpMethod;
        String contentType;
        String responseType;
    }

    public void add(Controller controller) {
        controllers.add(controller);
    }

    public void setMaxEventExecutorsThreads(int maxEventExecutorsThreads) {
        this.maxEventExecutorsThreads = maxEventExecutorsThreads;
    }

    public int getMaxEventExecutorsThreads() {
        return maxEventExecutorsThreads;
    }

    public Map<String, Map<String, RequestConfig>> getMethodRequestMap() {
        // Returns the live map itself, so any change a caller makes shows up here.
        return methodRequestMap;
    }

    public void configure() {
        for (Controller controller : controllers) {
            // getMethods yields public methods only, inherited ones included, and a method
            // carrying several of these annotations is registered once per annotation.
            for (Method method : controller.getClass().getMethods()) {
                GET get = method.getAnnotation(GET.class);
                if (get != null)
                    addRequestConfig(controller, method, "GET", get.value(), "", get.responseType());
                POST post = method.getAnnotation(POST.class);
                if (post != null)
                    addRequestConfig(controller, method, "POST", post.value(), post.contentType(), post.responseType());
                PUT put = method.getAnnotation(PUT.class);
                if (put != null)
                    addRequestConfig(controller, method, "PUT", put.value(), put.contentType(), put.responseType());
                DELETE delete = method.getAnnotation(DELETE.class);
                if (delete != null)
                    addRequestConfig(controller, method, "DELETE", delete.value(), "", delete.responseType());
            }
        }
    }

    private void addRequestConfig(Controller controller, Method method, String httpMethod,
                                  String urlPattern, String contentType, String responseType) {
        RequestConfig requestConfig = new RequestConfig();
        requestConfig.controller = controller;
        requestConfig.handlerMethod = method;
        requestConfig.urlPattern = urlPattern;
        // each {name} segment matches one path segment
        requestConfig.urlRegex = urlPattern.replaceAll("\\{[^/]+?\\}", "[^/]+");
        requestConfig.httpMethod = httpMethod;
        requestConfig.contentType = contentType;
        requestConfig.responseType = responseType;

        Map<String, RequestConfig> requestConfigMap = methodRequestMap.get(httpMethod);
        if (requestConfigMap == null) {
            requestConfigMap = new HashMap<>();
            methodRequestMap.put(httpMethod, requestConfigMap);
        }
        // A repeated method, pattern and content type overwrites the earlier entry instead of
        // adding a second one.
        requestConfigMap.put(httpMethod + "|" + urlPattern + "|" + contentType, requestConfig);
    }
}
