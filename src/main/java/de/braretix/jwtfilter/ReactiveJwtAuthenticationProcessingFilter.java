/*
 * Authenticates reactive web requests from a JWT taken from the "just-token" header and/or the
 * "just-id" cookie by delegating to a Spring Security AuthenticationWebFilter built in the
 * constructor. The wrapped filter first asks the ignore matchers whether to authenticate at all,
 * then calls a converter that picks one verification strategy according to four matcher lists.
 * Each strategy verifies the token itself through JwtTokenHandler, so the authentication manager
 * only passes the result through. The apply methods extend a matcher list and install a fresh
 * matcher or converter on the wrapped filter.
 */
package de.braretix.jwtfilter;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import de.braretix.jwtfilter.verifier.JwtVerifier;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpCookie;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.security.web.server.authentication.ServerAuthenticationConverter;
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher.MatchResult;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.Exceptions;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Reactive filter that decodes and validates the JWT from the client request and sets the resulting
 * {@link Authentication} as the current principal of the client request.
 */
public class ReactiveJwtAuthenticationProcessingFilter
    implements WebFilter, AbstractJwtAuthenticationProcessingFilter<ServerWebExchangeMatcher> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReactiveJwtAuthenticationProcessingFilter.class);
    /**
     * Matches exactly the requests that carry neither token; being the default ignore matcher, it
     * makes such requests skip authentication and continue down the chain.
     */
    private static final ServerWebExchangeMatcher REQUEST_WITHOUT_TOKEN_MATCHER = exchange -> {
        String headerToken = getHeaderToken(exchange);
        String cookieToken = getCookieToken(exchange);
        if (headerToken == null && cookieToken == null) {
            return ServerWebExchangeMatcher.MatchResult.match();
        }
        return ServerWebExchangeMatcher.MatchResult.notMatch();
    };
    /**
     * If any matcher in this list matches, the wrapped filter does not attempt authentication for
     * the request; it starts with only the no-token matcher.
     */
    private ImmutableList<ServerWebExchangeMatcher> _ignoreFilterMatchers =
        ImmutableList.of(REQUEST_WITHOUT_TOKEN_MATCHER);
    /**
     * These three lists start empty, so their strategies emit nothing until matchers are applied.
     */
    private ImmutableList<ServerWebExchangeMatcher> _requireCookieAndHeaderVerificationMatchers =
        ImmutableList.of();
    private ImmutableList<ServerWebExchangeMatcher> _requireCookieVerificationMatchers = ImmutableList.of();
    private ImmutableList<ServerWebExchangeMatcher> _allowCookieOnlyVerificationMatchers = ImmutableList.of();
    private final JwtTokenHandler _jwtTokenHandler;
    private final AuthenticationWebFilter _authenticationWebFilter;

    @SuppressFBWarnings(
        value = "CT_CONSTRUCTOR_THROW",
        justification = "We want the exception to be thrown")
    public ReactiveJwtAuthenticationProcessingFilter(JwtVerifier verifier) {
        _jwtTokenHandler = new JwtTokenHandler(verifier);
        // The converter already verifies the token and builds the Authentication, so the manager
        // only has to hand that result on as the successful authentication.
        _authenticationWebFilter = new AuthenticationWebFilter(identityAuthenticationManager());
        _authenticationWebFilter.setRequiresAuthenticationMatcher(getRequiresAuthenticationMatcher());
        _authenticationWebFilter.setServerAuthenticationConverter(getAuthenticationConverter());
        // Default failure handling returns the failure as an error signal of the filter's Mono
        // instead of answering the request; setAuthenticationErrorHandler replaces it.
        _authenticationWebFilter.setAuthenticationFailureHandler((webFilterExchange, exception) -> Mono.error(exception));
    }

    /**
     * Emits the given Authentication unchanged, accepting whatever the converter produced.
     */
    private ReactiveAuthenticationManager identityAuthenticationManager() {
        return Mono::just;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        return _authenticationWebFilter.filter(exchange, chain);
    }

    /**
     * Authenticates a request with the following strategies, stopping and returning the first one that returns an
     * authentication:
     * <ol>
     * <li>{@link #authenticateByBothTokens(ServerWebExchange, String, String)} with the header and cookie token, if
     * one of {@link #_requireCookieAndHeaderVerificationMatchers} matches</li>
     * <li>{@link #authenticateByRequiredCookieToken(ServerWebExchange, String)} with the cookie token, if one of
     * {@link #_requireCookieVerificationMatchers} matches</li>
     * <li>{@link #authenticateByCookieToken(ServerWebExchange, String)} with the cookie token, if one of
     * {@link #_allowCookieOnlyVerificationMatchers} matches</li>
     * <li>{@link #authenticateByHeaderToken(String)} with the header token</li>
     * </ol>
     * A {@link JwtAuthenticationException} results in no authentication.
     */
    private ServerAuthenticationConverter getAuthenticationConverter() {
        return exchange -> {
            String headerToken = getHeaderToken(exchange);
            String cookieToken = getCookieToken(exchange);

            // With no token at all the converter emits empty, so the request proceeds without an
            // authentication.
            if (headerToken == null && cookieToken == null) {
                return Mono.empty();
            }

            // The four Monos are only assembled here; switchIfEmpty subscribes to the next one
            // only when the previous completed empty, so the order below is the priority. Example:
            // with only a cookie and no matchers applied, the first three are empty because no
            // list matches, and the header strategy is empty because the header is null, so the
            // result is empty.
            Mono<Authentication> bothTokens = authenticateByBothTokens(exchange, headerToken, cookieToken);
            Mono<Authentication> requiredCookie = authenticateByRequiredCookieToken(exchange, cookieToken);
            Mono<Authentication> cookieOnly = authenticateByCookieToken(exchange, cookieToken);
            Mono<Authentication> headerOnly = authenticateByHeaderToken(headerToken);
            return bothTokens
                .switchIfEmpty(requiredCookie)
                .switchIfEmpty(cookieOnly)
                .switchIfEmpty(headerOnly)
                .doOnError(e -> LOGGER.debug(exchange.getRequest().getURI().getPath(), e))
                .onErrorResume(e -> e instanceof JwtAuthenticationException ? Mono.empty() : Mono.error(e));
        };
    }

    private ServerWebExchangeMatcher getRequiresAuthenticationMatcher() {
        // Maps "some ignore matcher matched" to notMatch, which tells the wrapped filter to skip
        // authentication for this exchange.
        return exchange -> anyMatch(_ignoreFilterMatchers, exchange)
            .flatMap(ignored -> ignored
                ? MatchResult.notMatch()
                : MatchResult.match());
    }

    private static @Nullable String getCookieToken(ServerWebExchange exchange) {
        // Only the first cookie named "just-id" is used; a missing cookie gives null.
        HttpCookie jwtCookie = exchange.getRequest().getCookies().getFirst("just-id");
        return jwtCookie != null
            ? jwtCookie.getValue()
            : null;
    }

    private static @Nullable String getHeaderToken(ServerWebExchange exchange) {
        // Only the first "just-token" header value is used; null when the header is absent.
        return exchange.getRequest().getHeaders().getFirst("just-token");
    }

    private Mono<Authentication> authenticateByBothTokens(
            ServerWebExchange exchange,
            @Nullable String headerToken, @Nullable String cookieToken) {

        // Runs only when a dual-token matcher matches; otherwise the filter drops false and the
        // Mono completes empty so the next strategy is tried. Once chosen, a failing check is an
        // error, not empty, so later strategies are not tried.
        return anyMatch(_requireCookieAndHeaderVerificationMatchers, exchange)
            .filter(allow -> allow)
            .map(x -> {
                try {
                    return _jwtTokenHandler.handleDualToken(
                        JwtTokenHandler.assertNonEmpty(headerToken),
                        JwtTokenHandler.assertNonEmpty(cookieToken));
                } catch (JwtAuthenticationException e) {
                    // map's function cannot declare this exception, so Exceptions.propagate turns
                    // it into an error signal of the Mono.
                    throw Exceptions.propagate(e);
                }
            });
    }

    private Mono<Authentication> authenticateByHeaderToken(@Nullable String headerToken) {
        // Without a header token this last strategy is empty, which leaves the request
        // unauthenticated.
        if (headerToken == null) {
            return Mono.empty();
        }
        // fromCallable defers verification until subscription, so the header token is checked only
        // when all earlier strategies were empty, and the exception from the handler becomes the
        // Mono's error as is.
        return Mono.fromCallable(() -> _jwtTokenHandler.handleHeaderToken(JwtTokenHandler.assertNonEmpty(headerToken)));
    }

    private Mono<Authentication> authenticateByRequiredCookieToken(ServerWebExchange exchange, @Nullable String cookieToken) {
        // Unlike the optional cookie strategy there is no null check: when a matcher here matches,
        // a missing cookie still reaches assertNonEmpty instead of falling through to the header.
        return anyMatch(_requireCookieVerificationMatchers, exchange)
            .filter(allow -> allow)
            .map(x -> {
                try {
                    return _jwtTokenHandler.handleCookieToken(JwtTokenHandler.assertNonEmpty(cookieToken));
                } catch (JwtAuthenticationException e) {
                    throw Exceptions.propagate(e);
                }
            });
    }

    private Mono<Authentication> authenticateByCookieToken(ServerWebExchange exchange, @Nullable String cookieToken) {
        // A missing cookie makes this strategy empty, so the header strategy decides.
        if (cookieToken == null) {
            return Mono.empty();
        }
        return anyMatch(_allowCookieOnlyVerificationMatchers, exchange)
            .filter(allow -> allow)
            .map(x -> {
                try {
                    return _jwtTokenHandler.handleCookieToken(JwtTokenHandler.assertNonEmpty(cookieToken));
                } catch (JwtAuthenticationException e) {
                    throw Exceptions.propagate(e);
                }
            });
    }

    @Override
    public ReactiveJwtAuthenticationProcessingFilter applyRequireCookieVerificationMatcher(ServerWebExchangeMatcher matcher) {
        // Appends the matcher, then installs a fresh converter on the wrapped filter; returns this
        // for chaining.
        _requireCookieVerificationMatchers = joinMatchers(_requireCookieVerificationMatchers, matcher);
        _authenticationWebFilter.setServerAuthenticationConverter(getAuthenticationConverter());
        return this;
    }

    @Override
    public ReactiveJwtAuthenticationProcessingFilter applyRequireCookieAndHeaderVerificationMatcher(ServerWebExchangeMatcher matcher) {
        _requireCookieAndHeaderVerificationMatchers = joinMatchers(_requireCookieAndHeaderVerificationMatchers, matcher);
        _authenticationWebFilter.setServerAuthenticationConverter(getAuthenticationConverter());
        return this;
    }

    @Override
    public ReactiveJwtAuthenticationProcessingFilter applyAllowCookieOnlyVerificationMatcher(ServerWebExchangeMatcher matcher) {
        _allowCookieOnlyVerificationMatchers = joinMatchers(_allowCookieOnlyVerificationMatchers, matcher);
        _authenticationWebFilter.setServerAuthenticationConverter(getAuthenticationConverter());
        return this;
    }

    @Override
    public ReactiveJwtAuthenticationProcessingFilter applyIgnoreFilterMatcher(ServerWebExchangeMatcher matcher) {
        // Prepends the new matcher before the existing ones, including the default no-token
        // matcher, and installs a fresh requires-authentication matcher.
        _ignoreFilterMatchers = joinMatchers(matcher, _ignoreFilterMatchers);
        _authenticationWebFilter.setRequiresAuthenticationMatcher(getRequiresAuthenticationMatcher());
        return this;
    }

    /**
     * Sets the failure handler to call when authentication fails. By default, the exception is passed on as an
     * error.
     */
    public void setAuthenticationErrorHandler(ServerAuthenticationFailureHandler failureHandler) {
        // Replaces the handler set in the constructor on the wrapped filter.
        _authenticationWebFilter.setAuthenticationFailureHandler(failureHandler);
    }

    /**
     * Applies all matchers to the exchange and emits whether any of them matched; emits {@code false} if no matcher
     * matched.
     */
    private Mono<Boolean> anyMatch(ImmutableList<ServerWebExchangeMatcher> matchers, ServerWebExchange exchange) {
        // flatMap subscribes to every matcher's result, and any emits true as soon as one match
        // arrives and cancels the rest; an empty list emits false, which the strategies treat as
        // "not selected".
        return Flux.fromIterable(matchers)
            .flatMap(matcher -> matcher.matches(exchange))
            .any(MatchResult::isMatch);
    }

    private ImmutableList<ServerWebExchangeMatcher> joinMatchers(
            ImmutableList<ServerWebExchangeMatcher> matchers, ServerWebExchangeMatcher matcher) {
        // Builds a new list with the matcher at the end, leaving the given list untouched.
        return ImmutableList.<ServerWebExchangeMatcher>builder()
            .addAll(matchers)
            .add(matcher)
            .build();
    }

    private ImmutableList<ServerWebExchangeMatcher> joinMatchers(
            ServerWebExchangeMatcher matcher, ImmutableList<ServerWebExchangeMatcher> matchers) {
        // Builds a new list with the matcher at the front; the overload differs from the one above
        // only in argument order.
        return ImmutableList.<ServerWebExchangeMatcher>builder()
            .add(matcher)
            .addAll(matchers)
            .build();
    }

    @VisibleForTesting
    void setSecurityContextRepository(ServerSecurityContextRepository securityContextRepository) {
        // Passes the repository on to the wrapped filter, which stores the security context there
        // after a successful authentication.
        _authenticationWebFilter.setSecurityContextRepository(securityContextRepository);
    }
}
