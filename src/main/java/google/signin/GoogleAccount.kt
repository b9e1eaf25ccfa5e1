/*
 * Mutable holder for an account's email, display name and photo URL, each empty by default.
 */
package google.signin

class GoogleAccount {
    var email: String = ""
    var displayName: String = ""
    var photoUrl: String = ""
}
