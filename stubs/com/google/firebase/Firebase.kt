// Stand-in for Firebase's `Firebase` entry point (Firebase can't be had here): the object that the
// product extensions (such as `Firebase.auth`) hang on.
package com.google.firebase

object Firebase
