/*
 * Lists the authorization actions; AUTHORIZE is its only value.
 */
package expo.modules.daglycalendarauth;

enum AuthorizationAction {

    AUTHORIZE
}
