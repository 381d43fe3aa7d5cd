package de.braretix.jwtfilter.verifier;

import de.braretix.jwtfilter.JwtAuthenticationException;

import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.oauth2.jwt.BadJwtException;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtException;

/**
 * Verifies a JWT with a Spring Security {@link JwtDecoder}, for example one built with
 * {@code NimbusJwtDecoder.withSecretKey(...)}, {@code withPublicKey(...)} or {@code withJwkSetUri(...)}.
 */
public class JwtVerifier {

    private final JwtDecoder _decoder;

    /**
     * Creates a verifier that checks tokens with the given decoder.
     */
    public JwtVerifier(JwtDecoder decoder) {
        _decoder = decoder;
    }

    /**
     * Verifies the token's signature, expiry and the decoder's other checks and returns the verified JWT.
     *
     * @throws JwtAuthenticationException if the token is malformed, badly signed or expired
     * @throws AuthenticationServiceException if the token could not be checked at all, e.g. because the key source
     *     could not be reached
     */
    public Jwt verify(String token) throws JwtAuthenticationException {
        try {
            return _decoder.decode(token);
        } catch (BadJwtException e) {
            throw new JwtAuthenticationException("Invalid token: " + e.getMessage(), e);
        } catch (JwtException e) {
            throw new AuthenticationServiceException("Token could not be verified: " + e.getMessage(), e);
        }
    }
}
