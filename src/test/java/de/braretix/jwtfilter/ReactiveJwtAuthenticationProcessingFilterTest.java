/*
 * Exercises the reactive filter against mock exchanges, signing real HS256 tokens with Nimbus and
 * checking which principal name a stub chain sees. Each test registers its matcher on the _filter
 * field, and JUnit builds a fresh test instance per method by default, so rules never carry over
 * between tests. The run helper drives one request through the filter and chain and turns the
 * outcome into a name, anonymous or null, which the assertions compare.
 */
package de.braretix.jwtfilter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers.pathMatchers;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import de.braretix.jwtfilter.verifier.JwtVerifier;

import java.time.Instant;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.spec.SecretKeySpec;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpCookie;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.oauth2.jwt.JwtException;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;

import reactor.core.publisher.Mono;

class ReactiveJwtAuthenticationProcessingFilterTest {

    /**
     * Nimbus MACSigner rejects HS256 secrets shorter than 256 bits, so this key must stay at least
     * 32 bytes; the decoder in _filter uses the same bytes, so tokens from token() verify.
     */
    private static final byte[] SECRET = "a test secret that is 32 bytes or longer".getBytes(UTF_8);

    private final ReactiveJwtAuthenticationProcessingFilter _filter = new ReactiveJwtAuthenticationProcessingFilter(
        new JwtVerifier(NimbusJwtDecoder.withSecretKey(new SecretKeySpec(SECRET, "HmacSHA256")).build()));

    /**
     * Signs a token for the subject with the given secret; a negative expiresInSeconds such as
     * -3600 sets the expiry one hour in the past, which gives an expired token.
     */
    private static String token(String subject, long expiresInSeconds, byte[] secret) throws Exception {
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder()
            .subject(subject)
            .expirationTime(Date.from(Instant.now().plusSeconds(expiresInSeconds)))
            .build());
        jwt.sign(new MACSigner(secret));
        return jwt.serialize();
    }

    private static String token(String subject) throws Exception {
        return token(subject, 600, SECRET);
    }

    /**
     * Uses the cookie name just-id, the name the cookie rules read.
     */
    private static HttpCookie cookie(String token) {
        return new HttpCookie("just-id", token);
    }

    /**
     * Runs the filter and returns the name that the chain sees, "anonymous" if the chain ran unauthenticated, or
     * null if the chain did not run.
     */
    private static @Nullable String run(
            ReactiveJwtAuthenticationProcessingFilter filter, MockServerHttpRequest.BaseBuilder<?> request) {
        // Stays null unless the chain runs; block rethrows any error the filter emits, and
        // assertThrows below relies on that.
        AtomicReference<String> name = new AtomicReference<>();
        filter.filter(MockServerWebExchange.from(request), exchange -> ReactiveSecurityContextHolder.getContext()
            .map(context -> context.getAuthentication().getName())
            .defaultIfEmpty("anonymous")
            .doOnNext(name::set)
            .then())
            .block();
        return name.get();
    }

    @Test
    void validHeaderTokenAuthenticatesAsItsSubject() throws Exception {
        assertEquals("alice", run(_filter, MockServerHttpRequest.get("/").header("just-token", token("alice"))));
    }

    @Test
    void badOrEmptyHeaderTokenLeavesRequestUnauthenticated() throws Exception {
        String wrongSignature = token("alice", 600, "another secret that is 32 bytes or longer".getBytes(UTF_8));
        // Four failing tokens are each expected to leave the request anonymous rather than fail
        // it: wrong signing key, expired an hour ago, malformed, and empty.
        for (String bad : new String[] {wrongSignature, token("alice", -3600, SECRET), "not a jwt", ""}) {
            assertEquals("anonymous", run(_filter, MockServerHttpRequest.get("/").header("just-token", bad)));
        }
    }

    @Test
    void requestWithoutTokenOrWithCookieOnlyElsewhereIsUnauthenticated() throws Exception {
        assertEquals("anonymous", run(_filter, MockServerHttpRequest.get("/")));
        // When no cookie rule matches the path, a valid cookie token is expected to be ignored.
        assertEquals("anonymous", run(_filter, MockServerHttpRequest.get("/").cookie(cookie(token("alice")))));
    }

    @Test
    void ignoredRequestIsNotAuthenticated() throws Exception {
        _filter.applyIgnoreFilterMatcher(pathMatchers("/public/**"));
        assertEquals("anonymous", run(_filter, MockServerHttpRequest.get("/public/a").header("just-token", token("alice"))));
        assertEquals("alice", run(_filter, MockServerHttpRequest.get("/other").header("just-token", token("alice"))));
    }

    @Test
    void allowedCookieAuthenticatesAndHeaderGetsItsTurnWithoutCookie() throws Exception {
        _filter.applyAllowCookieOnlyVerificationMatcher(pathMatchers("/download/**"));
        assertEquals("alice", run(_filter, MockServerHttpRequest.get("/download/a").cookie(cookie(token("alice")))));
        // Allow-cookie-only paths still accept a header token when no cookie is sent.
        assertEquals("bob", run(_filter, MockServerHttpRequest.get("/download/a").header("just-token", token("bob"))));
    }

    @Test
    void requiredCookieAuthenticatesAndHeaderNeverReplacesIt() throws Exception {
        _filter.applyRequireCookieVerificationMatcher(pathMatchers("/session/**"));
        assertEquals("alice", run(_filter, MockServerHttpRequest.get("/session/a").cookie(cookie(token("alice")))));
        // On a require-cookie path, a valid header token alone is expected to give no
        // authentication, and in the next request a valid header does not rescue a malformed
        // cookie.
        assertEquals("anonymous", run(_filter, MockServerHttpRequest.get("/session/a").header("just-token", token("bob"))));
        assertEquals("anonymous", run(_filter, MockServerHttpRequest.get("/session/a")
            .header("just-token", token("bob")).cookie(cookie("not a jwt"))));
    }

    @Test
    void requiredBothTokensMustBePresentAndNameOneSubject() throws Exception {
        _filter.applyRequireCookieAndHeaderVerificationMatcher(pathMatchers("/transfer/**"));
        assertEquals("alice", run(_filter, MockServerHttpRequest.get("/transfer/a")
            .header("just-token", token("alice")).cookie(cookie(token("alice")))));
        // A missing cookie, and then a cookie naming a different subject, are both expected to
        // leave the request anonymous.
        assertEquals("anonymous", run(_filter, MockServerHttpRequest.get("/transfer/a").header("just-token", token("alice"))));
        assertEquals("anonymous", run(_filter, MockServerHttpRequest.get("/transfer/a")
            .header("just-token", token("alice")).cookie(cookie(token("bob")))));
    }

    @Test
    void failingKeySourceReachesTheFailureHandler() throws Exception {
        ReactiveJwtAuthenticationProcessingFilter filter = new ReactiveJwtAuthenticationProcessingFilter(
            new JwtVerifier(token -> {
                throw new JwtException("key source unreachable");
            }));
        MockServerHttpRequest.BaseBuilder<?> request = MockServerHttpRequest.get("/").header("just-token", token("alice"));
        // With no error handler set, the exception is expected to surface out of run.
        assertThrows(AuthenticationServiceException.class, () -> run(filter, request));

        AtomicReference<Exception> handled = new AtomicReference<>();
        filter.setAuthenticationErrorHandler((webFilterExchange, exception) -> Mono.fromRunnable(() -> handled.set(exception)));
        // Once a handler is set, it receives the exception and the chain is not expected to run,
        // so run returns null.
        assertNull(run(filter, request));
        assertInstanceOf(AuthenticationServiceException.class, handled.get());
    }
}
