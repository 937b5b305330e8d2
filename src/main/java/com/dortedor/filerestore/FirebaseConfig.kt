package com.dortedor.filerestore

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * The app's one holder of the Remote Config instance: AppFile sets it, the screens read it.
 */
class FirebaseConfig private constructor() {
    lateinit var config: FirebaseRemoteConfig

    companion object {
        private val instance = FirebaseConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
