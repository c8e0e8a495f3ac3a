package io.github.galrodex.httpserver.embeddedserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.github.galrodex.httpserver.annotations.Body;
import io.github.galrodex.httpserver.annotations.FieldParam;
import io.github.galrodex.httpserver.annotations.PathVariable;
import io.github.galrodex.httpserver.annotations.QueryParam;
import io.github.galrodex.httpserver.annotations.QueryParams;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.EventExecutorGroup;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static io.netty.buffer.Unpooled.EMPTY_BUFFER;
import static io.netty.buffer.Unpooled.copiedBuffer;
import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_LENGTH;
import static io.netty.handler.codec.http.HttpResponseStatus.BAD_REQUEST;
import static io.netty.handler.codec.http.HttpResponseStatus.INTERNAL_SERVER_ERROR;
import static io.netty.handler.codec.http.HttpResponseStatus.OK;
import static io.netty.handler.codec.http.HttpVersion.HTTP_1_1;

/**
 * Routes each full request to a controller method by HTTP method, path and content type, runs it
 * on eventExecutors and writes the result. The request and ctx fields are set by channelRead0, and
 * every later step reads them.
 */
public class DefaultHttpRequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    private final String TAG = "HttpRequestHandler";
    private FullHttpRequest request;
    private ChannelHandlerContext ctx;
    /**
     * Pretty printing makes JSON replies multi-line.
     */
    private Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private Configuration configuration;
    private final EventExecutorGroup eventExecutors;

    public DefaultHttpRequestHandler(Configuration configuration, EventExecutorGroup eventExecutors) {
        this.configuration = configuration;
        this.eventExecutors = eventExecutors;
    }

    /**
     * Pairs uri and pattern segments by position. Example: "/users/42" against "/users/{id}" gives
     * id -> "42". The uri must have a segment at every pattern index, or the lookup throws.
     */
    private Map<String, String> getPathVariables(String requestUri, String urlPattern) {
        String[] uriTokens = requestUri.split("/");
        String[] mappingToken = urlPattern.split("/");
        Map<String, String> pathVariableMap = new HashMap<>();
        for (int i = 0; i < mappingToken.length; i++) {
            // matches() needs the whole segment to be {...}, so "x{id}" is not a variable.
            if (mappingToken[i].matches("\\{.+?\\}")) {
                String variableName = mappingToken[i].replaceAll("\\{|\\}", "");
                pathVariableMap.put(variableName, uriTokens[i]);
            }
        }
        return pathVariableMap;
    }


    /**
     * Builds a name-to-values map; a repeated name keeps all of its values, and a uri with no
     * query string gives an empty map.
     */
    private Map<String, List<String>> getQueryParams(FullHttpRequest request) {
        Map<String, List<String>> paramMap = new HashMap<>();
        QueryStringDecoder queryStringDecoder = new QueryStringDecoder(request.uri());
        Map<String, List<String>> params = queryStringDecoder.parameters();
        if (!params.isEmpty()) {
            for (Map.Entry<String, List<String>> p : params.entrySet()) {
                paramMap.put(p.getKey(), p.getValue());
            }
        }
        return paramMap;
    }

    /**
     * Splits on "&", then on the first "=" only, so values may contain "=". Each value is split
     * again on ";" and decoded. Example: "a=1;2&b=x%20y" gives a=[1,2] and b=["x y"]. Pairs
     * without "=" are dropped, and a repeated key keeps only its last occurrence.
     */
    private Map<String, List<String>> getFormUrlEncodedParams(String data) {
        System.out.println("----------form data: "+data.trim());
        System.out.println("----------form data length: "+data.trim().length());
        Map<String, List<String>> formUrlEncodedParams = new HashMap<>();
        String[] tokens = data.trim().split("&");
        if (tokens.length > 0) {
            for (String keyVal : tokens) {
                String[] keyValtokens = keyVal.split("=", 2);
                if(keyValtokens.length >1){
                    List<String> values = new ArrayList<>();
                    for (String value : keyValtokens[1].split(";"))
                        values.add(QueryStringDecoder.decodeComponent(value));
                    formUrlEncodedParams.put(QueryStringDecoder.decodeComponent(keyValtokens[0]), values);
                }
            }
        }
        return formUrlEncodedParams;
    }


    /**
     * Null when no handler is registered for this HTTP method.
     */
    private Map<String, Configuration.RequestConfig> getUriRequestConfigMap(String method) {
        return configuration.getMethodRequestMap().get(method);
    }


    /**
     * Tries an exact key first and then a regex scan; a match needs equal method and content type.
     */
    public void invokeHandler(FullHttpRequest request) throws Exception {

        boolean handlerFound = false;
        System.out.println("----------------request uri: " + request.uri());
        // The query string is dropped before matching, so "/a/1?x=2" is matched as "/a/1".
        String uri = request.uri().split("\\?")[0].trim();

        // the mime type without parameters such as charset
        CharSequence mimeType = HttpUtil.getMimeType(request);
        // Parameters are stripped, so "application/json; charset=UTF-8" is compared as
        // "application/json"; a request with no Content-Type is compared as "".
        String contentType = mimeType == null ? "" : mimeType.toString();

        String method = request.method().name();
        // Example key for a GET with no Content-Type: "GET|/users|".
        String requestkey = method + "|" + uri + "|" + contentType;

        //Get url mapping map
        Map<String, Configuration.RequestConfig> stringRequestConfigMap = getUriRequestConfigMap(method);
        // return method not allowed http status
        if (stringRequestConfigMap == null) {
            // writeDefaultResponse always returns false, so the channel is closed after the 405.
            if (!writeDefaultResponse(request, HttpResponseStatus.METHOD_NOT_ALLOWED, ctx))
                ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
            return;
        }

        // Try to find request config in handler map
        Configuration.RequestConfig requestConfig = stringRequestConfigMap.get(requestkey);

        // if uri matches directly then call following handler
        if (requestConfig != null) {
            handleHttpRequest(request, requestConfig);
            handlerFound = true;

        } else {
            // iterate over map and find handler which matches this
            // request uri and parse object token variables if
            // any and transform its type as per method
            // annotations values and inject these variables
            // as method parameter otherwise send
            // resource not found response
            for (Configuration.RequestConfig u : stringRequestConfigMap.values()) {
                System.out.println("---------regex: " + u.urlRegex);
                if (uri.matches(u.urlRegex) && request.method().name().equals(u.httpMethod) && contentType.equals(u.contentType)) {
                    handleHttpRequest(request, u);
                    handlerFound = true;
                    break;
                }
            }
        }

        // Check if handler found or not
        if (!handlerFound) {
            // Unmatched requests get status 400 with headers only.
            resourceNotFound(request, ctx);
        }

    }

    private void handleHttpRequest(FullHttpRequest request, Configuration.RequestConfig requestConfig)
            throws Exception {
        String uri = request.uri().split("\\?")[0].trim();
        Controller controller = requestConfig.controller;
        Method handlerMethod = requestConfig.handlerMethod;
        String urlPattern = requestConfig.urlPattern;

        // Fetch Object token variables from
        // request uri if handler supports it i.e.
        // request uri matches to handler path pattern
        Map<String, String> pathVariableMap = getPathVariables(uri, urlPattern);

        // check GET or DELETE request
        if (request.method().equals(HttpMethod.GET) || request.method().equals(HttpMethod.DELETE)) {
            // get query parameters
            Map<String, List<String>> paramMap = getQueryParams(request);
            // invoke handler
            processRequest(controller, handlerMethod, requestConfig.responseType, pathVariableMap, paramMap);

        } else // check if there is request other than GET and DELETE
            if (request.method().equals(HttpMethod.POST) || request.method().equals(HttpMethod.PUT)) {

                // get content
                ByteBuf byteBuf = request.content();
                // The body is always decoded as UTF-8, whatever charset the request declares.
                String data = byteBuf.toString(CharsetUtil.UTF_8);

                // check if content type is json or plain text raw body
                if (requestConfig.contentType.equals(HttpHeaderValues.APPLICATION_JSON.toString()) ||
                        requestConfig.contentType.equals(HttpHeaderValues.TEXT_PLAIN.toString())) {
                    // invoke handler
                    processRequest(controller, handlerMethod, requestConfig.responseType, pathVariableMap, data);
                } else
                    // check if content type is form url encoded
                    if (requestConfig.contentType.equals(HttpHeaderValues.APPLICATION_X_WWW_FORM_URLENCODED.toString())) {
                        // get post form url encoded parameters map
                        Map<String, List<String>> paramMap = getFormUrlEncodedParams(data);
                        // invoke handler
                        processRequest(controller, handlerMethod, requestConfig.responseType, pathVariableMap, paramMap);
                    }

            }

    }


    protected static void resourceNotFound(FullHttpRequest request,
                                           ChannelHandlerContext ctx,
                                           StringBuilder buf,
                                           CharSequence contentType) {
        HttpResponseStatus status = request.decoderResult().isSuccess() ? OK : BAD_REQUEST;
        if (!writeResponse(buf, request, status, ctx, contentType))
            // If keep-alive is off, close the connection once the content is fully written.
            ctx.writeAndFlush(EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);

    }

    /**
     * Answers 400 with headers only; the close follows because writeDefaultResponse returns false.
     */
    protected static void resourceNotFound(FullHttpRequest request,
                                           ChannelHandlerContext ctx) {

        if (!writeDefaultResponse(request, HttpResponseStatus.BAD_REQUEST, ctx))
            // If keep-alive is off, close the connection once the content is fully written.
            ctx.writeAndFlush(EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Writes headers only, without flushing; callers flush and close through the EMPTY_BUFFER
     * write. Returns keepAlive, which is always false here.
     */
    protected static boolean writeDefaultResponse(FullHttpRequest request, HttpResponseStatus status, ChannelHandlerContext ctx) {

        boolean keepAlive = false;
        HttpResponse httpResponse = new DefaultHttpResponse(HTTP_1_1, status);
        if (keepAlive) {
            httpResponse.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        }


        // Cookies that the STRICT decoder accepts are echoed back as Set-Cookie; a request with no
        // Cookie header gets two fixed cookies instead.
        String cookieString = request.headers().get(HttpHeaderNames.COOKIE);
        if (cookieString != null) {
            Set<Cookie> cookies = ServerCookieDecoder.STRICT.decode(cookieString);
            if (!cookies.isEmpty()) {
                // Reset the cookies if necessary.
                for (Cookie cookie : cookies) {
                    httpResponse.headers().add(HttpHeaderNames.SET_COOKIE,
                            ServerCookieEncoder.STRICT.encode(cookie));
                }
            }
        } else {
            // Browser sent no cookie.  Add some.
            httpResponse.headers().add(HttpHeaderNames.SET_COOKIE,
                    ServerCookieEncoder.STRICT.encode("key1",
                            "value1"));
            httpResponse.headers().add(HttpHeaderNames.SET_COOKIE,
                    ServerCookieEncoder.STRICT.encode("key2", "value2"));

        }

        // Write the response.
        ctx.write(httpResponse);
        return keepAlive;
    }

    /**
     * Writes buffer as a UTF-8 body, without flushing, and returns keepAlive, which is always
     * false. Content-Length is set only for keep-alive, so the body ends when the connection
     * closes.
     */
    protected static boolean writeResponse(
            StringBuilder buffer,
            FullHttpRequest request,
            HttpResponseStatus status,
            ChannelHandlerContext ctx,
            CharSequence contentType) {

        // Decide whether to close the connection or not.
        boolean keepAlive = false;

        // This changes the caller's builder: "ok" is sent as "ok\r\n", which is 4 bytes.
        buffer.append("\r\n");

        // Build the response object.
        FullHttpResponse fullhttpResponse = new DefaultFullHttpResponse(
                HTTP_1_1, status, copiedBuffer(buffer.toString(), CharsetUtil.UTF_8));

        fullhttpResponse.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);

        if (keepAlive) {
            // Add 'Content-Length' header only for a keep-alive connection.
            fullhttpResponse.headers().set(CONTENT_LENGTH, fullhttpResponse.content().readableBytes());
            // Add keep alive header
            fullhttpResponse.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        }

        // Encode the cookie.
        String cookieString = request.headers().get(HttpHeaderNames.COOKIE);
        if (cookieString != null) {
            Set<Cookie> cookies = ServerCookieDecoder.STRICT.decode(cookieString);
            if (!cookies.isEmpty()) {
                // Reset the cookies if necessary.
                for (Cookie cookie : cookies) {
                    fullhttpResponse.headers().add(HttpHeaderNames.SET_COOKIE,
                            ServerCookieEncoder.STRICT.encode(cookie));
                }
            }
        } else {
            // Browser sent no cookie.  Add some.
            fullhttpResponse.headers().add(HttpHeaderNames.SET_COOKIE,
                    ServerCookieEncoder.STRICT.encode("key1",
                            "value1"));
            fullhttpResponse.headers().add(HttpHeaderNames.SET_COOKIE,
                    ServerCookieEncoder.STRICT.encode("key2", "value2"));

        }

        // Write the response.
        ctx.write(fullhttpResponse);
        return keepAlive;
    }

    /**
     * The first argument is always the request, so the handler's first parameter must take a
     * FullHttpRequest and carry no annotation. Every later parameter needs an annotation, or the
     * argument count will not fit. Only the first annotation on a parameter is read.
     */
    private void processRequest(Controller urlHandler, Method method, String responseType, Map<String, String> pathVariableMap, Map<String, List<String>> params) throws Exception {
        Annotation[][] annotationArr = method.getParameterAnnotations();
        Class<?>[] types = method.getParameterTypes();

        List<Object> args = new ArrayList<>();
        args.add(request);

        for (int i = 0; i < annotationArr.length; i++) {
            // check param has any annotation or not
            if (annotationArr[i].length != 0) {
                Annotation firstAnnotation = annotationArr[i][0];

                // check if param has path variable annotation
                if (firstAnnotation instanceof PathVariable) {
                    PathVariable pathVariable = (PathVariable) firstAnnotation;
                    // val is null when the pattern has no such {name}. For int or long that makes
                    // processString throw; for String the handler gets null.
                    String val = pathVariableMap.get(pathVariable.value());
                    // process string into method param as per param type
                    processString(types[i], val, args);

                } else if (firstAnnotation instanceof FieldParam) {
                    // check if method param has any field param
                    FieldParam fieldParam = (FieldParam) firstAnnotation;
                    // a request that leaves the parameter out is a bad request
                    if (params.get(fieldParam.value()) == null) {
                        // The handler is not invoked, and the reply is 400.
                        resourceNotFound(request, ctx);
                        return;
                    }
                    // One argument per value: "?id=1&id=2" adds two arguments and shifts every
                    // later one.
                    for (String val : params.get(fieldParam.value())) {
                        // process string into method param as per param type
                        processString(types[i], val, args);
                    }

                } else if (firstAnnotation instanceof QueryParam) {
                    // check if method param has any query param
                    QueryParam queryParam = (QueryParam) firstAnnotation;
                    // a request that leaves the parameter out is a bad request
                    if (params.get(queryParam.value()) == null) {
                        resourceNotFound(request, ctx);
                        return;
                    }
                    for (String val : params.get(queryParam.value())) {
                        // process string into method param as per param type
                        processString(types[i], val, args);
                    }
                } else if (firstAnnotation instanceof QueryParams) {
                    // add param name_values map
                    args.add(params);
                }
            }
        }
        // invoke method with params and
        // encode method return
        // object into a string and send back to client
        sendResponse(urlHandler, method, responseType, args.toArray());
    }

    /**
     * The same argument rule as the map version. Here only PathVariable and Body bind; other
     * annotations add nothing.
     */
    private void processRequest(Controller urlHandler, Method method, String responseType, Map<String, String> pathVariableMap, String raw) throws Exception {
        Annotation[][] annotationArr = method.getParameterAnnotations();
        Class<?>[] types = method.getParameterTypes();

        List<Object> args = new ArrayList<>();
        args.add(request);

        for (int i = 0; i < annotationArr.length; i++) {
            // check param has any annotation or not
            if (annotationArr[i].length != 0) {
                Annotation firstAnnotation = annotationArr[i][0];

                // check if param has path variable annotation
                if (firstAnnotation instanceof PathVariable) {
                    PathVariable pathVariable = (PathVariable) firstAnnotation;
                    String val = pathVariableMap.get(pathVariable.value());
                    // process string into method param as per param type
                    processString(types[i], val, args);

                } else if (firstAnnotation instanceof Body) {
                    // check and process raw body
                    String contentType = HttpUtil.getMimeType(request).toString();

                    if (contentType.equals(HttpHeaderValues.APPLICATION_JSON.toString())) {
                        // Gson returns null for an empty body.
                        Object o = gson.fromJson(raw, types[i]);
                        args.add(o);

                    } else if (contentType.equals(HttpHeaderValues.TEXT_PLAIN.toString())) {
                        args.add(raw);
                    } else {
                        throw new RuntimeException(contentType + " is currently not supported for raw body type");
                    }
                }
            }
        }
        // invoke method with params and
        // encode method return
        // object into a string and send back to client
        sendResponse(urlHandler, method, responseType, args.toArray());
    }

    /**
     * Runs the handler on eventExecutors, off the event loop. The retain keeps the request alive
     * after SimpleChannelInboundHandler releases msg, and the release at the end of the listener
     * balances it on both the success and the failure path.
     */
    private void sendResponse(Controller controller, final Method method, final String responseType, final Object[] args) {
        // keep this request for the handler and the listener,
        // the channel releases it once channelRead0 returns
        final FullHttpRequest request = this.request.retain();
        Callable<Object> callable = new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Exceptions from the handler or from encodeResult fail the future and lead to a
                // 500.
                Object result = method.invoke(controller, args);
                return encodeResult(result, responseType);
            }
        };

        Future<Object> future = eventExecutors.submit(callable);
        future.addListener(new GenericFutureListener<Future<Object>>() {
            @Override
            public void operationComplete(Future<Object> objectFuture) throws Exception {
                if (objectFuture.isSuccess()) {
                    // 200, unless the request failed to decode.
                    HttpResponseStatus status = request.decoderResult().isSuccess() ? OK : BAD_REQUEST;
                    String result = objectFuture.get() == null ? "NULL" : objectFuture.get().toString();
                    StringBuilder buf = new StringBuilder(result);
                    if (!writeResponse(buf, request, status, ctx, responseType))
                        // If keep-alive is off, close the connection once the content is fully written.
                        ctx.writeAndFlush(EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
                }
                // there is some exception occurred during
                // the method call
                else {
                    // method.invoke wraps what the handler method threw
                    Throwable cause = objectFuture.cause() instanceof InvocationTargetException
                            ? objectFuture.cause().getCause() : objectFuture.cause();
                    // The message is used as the body; an exception with no message falls back to
                    // its toString.
                    StringBuilder buf = new StringBuilder(cause.getMessage() == null ? cause.toString() : cause.getMessage());
                    if (!writeResponse(buf, request, INTERNAL_SERVER_ERROR, ctx, responseType))
                        // If keep-alive is off, close the connection once the content is fully written.
                        ctx.writeAndFlush(EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
                }
                request.release();
            }
        });
    }

    /**
     * Matches responseType exactly, so "application/json; charset=utf-8" is unsupported and
     * answers 500.
     */
    private String encodeResult(Object result, String responseType) throws Exception {
        String response = "";
        // check if response type is json
        switch (responseType) {
            case "application/json":
                // A null result is written as the text "null".
                response = gson.toJson(result);
                break;
            case "text/plain":
                // A null result throws here, so a text/plain handler that returns null answers
                // 500.
                response = result.toString();
                break;
            default:
                throw new RuntimeException("Unsupported response type");
        }
        return response;
    }

    /**
     * Dispatches on Class.getName, so only the primitives int, long and boolean are converted;
     * Integer or Long throw. parseBoolean yields false for anything but "true", ignoring case.
     * Non-numeric or out-of-range input such as "2147483648" throws NumberFormatException, which
     * leaves channelRead0 and reaches exceptionCaught.
     */
    private void processString(Class<?> type, String val, List<Object> args) {
        switch (type.getName()) {
            case "int":
                args.add(Integer.parseInt(val));
                break;

            case "long":
                args.add(Long.parseLong(val));
                break;

            case "boolean":
                args.add(Boolean.parseBoolean(val));
                break;

            case "java.lang.String":
                args.add(val);
                break;

            default:
                throw new RuntimeException(type.getName() + " is not supported");
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest msg) throws Exception {
        // These fields must be set before routing, since the helpers and listeners read them
        // instead of taking parameters.
        request = msg;
        this.ctx = ctx;
        invokeHandler(request);
    }


    private static void appendDecoderResult(StringBuilder buf, HttpObject httpObject) {
        DecoderResult result = httpObject.decoderResult();
        if (result.isSuccess()) {
            return;
        }
        buf.append(".. WITH DECODER FAILURE: ");
        buf.append(result.cause());
        buf.append("\r\n");
    }

    /**
     * Closes the channel without any HTTP response.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
        ctx.close();
    }
}
