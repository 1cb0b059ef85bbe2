package com.google.firebase.analytics;

/**
 * Stand-in for Firebase Analytics: the type only, which NeonHelper declares a field of.
 */
public final class FirebaseAnalytics {
}
