package com.example.data.remote

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object PhpApiClient {
    var baseUrl: String = "https://api.backend.example/"
        set(value) {
            // Retrofit requires a base URL ending in '/', so one is appended.
            val url = if (value.endsWith("/")) value else "$value/"
            // Rebuilds the service so later calls use the new URL; references taken earlier keep
            // the old one. A URL that Retrofit refuses throws here, before the field is written.
            _service = createService(url)
            field = url
        }

    private fun createService(url: String): PhpApiService {
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()

        return retrofit.create(PhpApiService::class.java)
    }

    private var _service: PhpApiService = createService(baseUrl)
    
    val service: PhpApiService
        get() = _service
}
