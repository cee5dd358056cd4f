/*
 * Auth screen state snapshot: current user, loading and session-check flags, login status, and
 * error or success messages.
 */
package com.example.ui.auth

import com.example.data.local.UserEntity

data class AuthUiState(
    val currentUser: UserEntity? = null,
    val isLoading: Boolean = false,
    val isCheckingSession: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val isLoggedIn: Boolean = false,
)
