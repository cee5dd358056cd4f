/*
 * Names the two user profile relation lists: followers and following.
 */
package com.example.ui.home

internal enum class UserProfileListType { FOLLOWERS, FOLLOWING }
