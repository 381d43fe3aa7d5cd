package de.braretix.jwtfilter;

import de.braretix.jwtfilter.verifier.JwtVerifier;

import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter;

/**
 * Turns the verified tokens of a request into an {@link Authentication}.
 */
class JwtTokenHandler {

    private final JwtVerifier _verifier;
    private final JwtAuthenticationConverter _authenticationConverter = new JwtAuthenticationConverter();

    JwtTokenHandler(JwtVerifier verifier) {
        _verifier = verifier;
    }

    /**
     * Returns the token, or throws if it is null or empty.
     */
    static String assertNonEmpty(@Nullable String token) throws JwtAuthenticationException {
        if (token == null || token.isEmpty()) {
            throw new JwtAuthenticationException("Missing or empty token");
        }
        return token;
    }

    Authentication handleHeaderToken(String token) throws JwtAuthenticationException {
        return _authenticationConverter.convert(_verifier.verify(token));
    }

    Authentication handleCookieToken(String token) throws JwtAuthenticationException {
        return _authenticationConverter.convert(_verifier.verify(token));
    }

    /**
     * Verifies both tokens, which must name the same subject, and returns the header token's authentication.
     */
    Authentication handleDualToken(String headerToken, String cookieToken) throws JwtAuthenticationException {
        Jwt headerJwt = _verifier.verify(headerToken);
        Jwt cookieJwt = _verifier.verify(cookieToken);
        if (!Objects.equals(headerJwt.getSubject(), cookieJwt.getSubject())) {
            throw new JwtAuthenticationException("Header and cookie tokens name different subjects");
        }
        return _authenticationConverter.convert(headerJwt);
    }
}
