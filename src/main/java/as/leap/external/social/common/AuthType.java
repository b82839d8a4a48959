/*
 * Lists the networks that LASUserManager.linkUser can link a user with.
 */
package as.leap.external.social.common;

/**
 * The networks a user can be linked with; the lower-case name is the key in the user's authData.
 */
public enum AuthType {
    FACEBOOK, TWITTER
}
