/*
 * Builds the load market view model with a Firestore repository and location services, all created
 * from the application context. Firestore is looked up by the database id held in string
 * resources. It is set to an in-memory cache before the repository is built.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.example.R
import com.example.data.LoadMarketRepository
import com.example.data.MapplsService
import com.example.data.SharedTransportRepository
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.firestoreSettings
import com.google.firebase.firestore.memoryCacheSettings
import kotlin.reflect.KClass

class LoadMarketViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        val databaseId = application.getString(R.string.firestore_database_id)
        val firestore = FirebaseFirestore.getInstance(databaseId)

        // Configure Firestore with an in-memory local cache.
        // Wrapped in try-catch to prevent crashing if Firestore instance was already initialized.
        try {
            // Settings can only be changed before the instance is first used. After that, the
            // assignment throws and the earlier settings stay in place.
            firestore.firestoreSettings = firestoreSettings {
                localCacheSettings = memoryCacheSettings {}
            }
        } catch (e: Throwable) {
            // Suppress exception if Firestore is already initialized
        }

        val repository = LoadMarketRepository(firestore)
        val mapplsService = MapplsService(application.applicationContext)
        val sharedRepo = SharedTransportRepository(application.applicationContext, mapplsService)
        // Each call builds a new repository and set of services. The result is a
        // LoadMarketViewModel whatever class is requested.
        return LoadMarketViewModel(application.applicationContext, repository, sharedRepo, mapplsService) as T
    }
}
