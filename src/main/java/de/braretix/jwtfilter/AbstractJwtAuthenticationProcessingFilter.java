package de.braretix.jwtfilter;

/**
 * The matcher rules of a JWT authentication filter. Each method adds one matcher of type {@code T} to its rule and
 * returns the filter for chaining.
 *
 * @param <T> the type of the request matcher
 */
public interface AbstractJwtAuthenticationProcessingFilter<T> {

    /**
     * On a matching request, the {@code just-id} cookie token is required and used for authentication.
     */
    AbstractJwtAuthenticationProcessingFilter<T> applyRequireCookieVerificationMatcher(T matcher);

    /**
     * On a matching request, both the {@code just-token} header and the {@code just-id} cookie are required and
     * must name the same subject.
     */
    AbstractJwtAuthenticationProcessingFilter<T> applyRequireCookieAndHeaderVerificationMatcher(T matcher);

    /**
     * On a matching request, the {@code just-id} cookie alone may authenticate.
     */
    AbstractJwtAuthenticationProcessingFilter<T> applyAllowCookieOnlyVerificationMatcher(T matcher);

    /**
     * A matching request skips authentication and passes on unauthenticated.
     */
    AbstractJwtAuthenticationProcessingFilter<T> applyIgnoreFilterMatcher(T matcher);
}
