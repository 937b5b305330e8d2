package com.dortedor.filerestore

import android.app.Application
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class AppFile : Application() {
    override fun onCreate() {
        super.onCreate()
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        FirebaseConfig.getInstance().config = mFirebaseRemoteConfig
        mFirebaseRemoteConfig.setDefaults(R.xml.default_config)
        mFirebaseRemoteConfig.fetch(3600).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                FirebaseConfig.getInstance().config.activateFetched()
            }
        }
    }
}
