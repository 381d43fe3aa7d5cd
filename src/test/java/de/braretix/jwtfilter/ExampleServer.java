/*
 * Starts a Reactor Netty HTTP server whose handler answers with the principal's name, or
 * anonymous, after the JWT filter has run. main builds an HS256 decoder from an environment secret
 * and wraps it in the filter, with one path pattern for each matcher rule. It then places the
 * filter in front of the handler and binds the server.
 */
package de.braretix.jwtfilter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers.pathMatchers;

import de.braretix.jwtfilter.verifier.JwtVerifier;

import javax.crypto.spec.SecretKeySpec;

import org.springframework.http.server.reactive.HttpHandler;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServer;

/**
 * Example: an HTTP server that puts the filter in front of a handler answering the principal's name, or
 * {@code anonymous}. The HS256 secret is read from {@code JWT_SECRET}; the port is the first argument (8080).
 */
public final class ExampleServer {

    private ExampleServer() {
    }

    /**
     * Starts the server and blocks until it is stopped.
     */
    public static void main(String[] args) {
        // JWT_SECRET must be set, because getenv returns null otherwise and getBytes throws
        // NullPointerException; its UTF-8 bytes are the HMAC key, so tokens must be signed with
        // the same bytes.
        SecretKeySpec key = new SecretKeySpec(System.getenv("JWT_SECRET").getBytes(UTF_8), "HmacSHA256");
        ReactiveJwtAuthenticationProcessingFilter filter =
            new ReactiveJwtAuthenticationProcessingFilter(new JwtVerifier(NimbusJwtDecoder.withSecretKey(key).build()))
                .applyIgnoreFilterMatcher(pathMatchers("/public/**"))
                .applyAllowCookieOnlyVerificationMatcher(pathMatchers("/download/**"))
                .applyRequireCookieVerificationMatcher(pathMatchers("/session/**"))
                .applyRequireCookieAndHeaderVerificationMatcher(pathMatchers("/transfer/**"));
        // The handler reads the reactive security context, uses the name anonymous when no context
        // is present, and writes the name plus a newline as the response body.
        HttpHandler handler = WebHttpHandlerBuilder.webHandler(exchange -> ReactiveSecurityContextHolder.getContext()
                .map(context -> context.getAuthentication().getName())
                .defaultIfEmpty("anonymous")
                .flatMap(name -> exchange.getResponse().writeWith(
                    Mono.just(exchange.getResponse().bufferFactory().wrap((name + "\n").getBytes(UTF_8))))))
            .filter(filter)
            .build();
        // A non-numeric first argument makes parseInt throw; block waits on onDispose, so main
        // returns only after the server is shut down.
        HttpServer.create()
            .port(args.length > 0 ? Integer.parseInt(args[0]) : 8080)
            .handle(new ReactorHttpHandlerAdapter(handler))
            .bindNow()
            .onDispose()
            .block();
    }
}
