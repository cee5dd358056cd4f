/*
 * Declares the Retrofit contract for a PHP backend covering profiles, voice calls with WebRTC
 * signalling, direct messages, publications, stories, notifications, the follow and block graph,
 * and support chat. Each suspend method becomes one HTTP request to a relative script path, which
 * Retrofit resolves against the base URL of the instance that creates this interface. Every result
 * is wrapped in Retrofit's Response, so an HTTP error status comes back as a non-successful
 * Response with a null body rather than as an exception. Inside that sits the generic
 * PhpApiResponse envelope, whose payload type changes per endpoint. GET calls carry query
 * parameters, POST calls carry a body serialized by the registered converter, and uploads use
 * multipart forms.
 */
package com.example.data.remote

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Callers should check isSuccessful and the envelope before using the payload, because a null body
 * is possible on any endpoint. Transport failures such as a dropped connection still throw from
 * the suspend call.
 */
interface PhpApiService {
    /**
     * Sends the whole PhpUserDto as the body and expects the stored user back in the same DTO
     * shape.
     */
    @POST("register.php")
    suspend fun registerProfile(@Body user: PhpUserDto): Response<PhpApiResponse<PhpUserDto>>

    /**
     * Takes no parameters, so the returned configuration cannot differ by user through the request
     * itself.
     */
    @GET("get_realtime_config.php")
    suspend fun getRealtimeConfig(): Response<PhpApiResponse<PhpRealtimeConfigDto>>

    /**
     * The email travels URL-encoded in the query string rather than in a body.
     */
    @GET("check_auth_email.php")
    suspend fun checkAuthEmail(@Query("email") email: String): Response<PhpApiResponse<PhpAuthEmailStatusDto>>

    @GET("profile.php")
    suspend fun getProfile(@Query("user_id") userId: String): Response<PhpApiResponse<PhpUserDto>>

    /**
     * updateProfile, updateAccountPrivacy and uploadAvatar all return PhpUserDto, so each result
     * can replace a cached profile in the same way.
     */
    @POST("update_profile.php")
    suspend fun updateProfile(@Body request: PhpUpdateProfileRequest): Response<PhpApiResponse<PhpUserDto>>

    @POST("update_account_privacy.php")
    suspend fun updateAccountPrivacy(@Body request: PhpAccountPrivacyRequest): Response<PhpApiResponse<PhpUserDto>>

    /**
     * The user_id part is a named RequestBody, while the avatar is an unnamed MultipartBody.Part.
     * Retrofit requires the file part to carry its own form name and filename, usually built with
     * MultipartBody.Part.createFormData.
     */
    @Multipart
    @POST("upload_avatar.php")
    suspend fun uploadAvatar(
        @Part("user_id") userId: RequestBody,
        @Part avatar: MultipartBody.Part
    ): Response<PhpApiResponse<PhpUserDto>>

    @GET("get_call_privacy.php")
    suspend fun getCallPrivacy(@Query("user_id") userId: String): Response<PhpApiResponse<PhpCallPrivacyDto>>

    @POST("update_call_privacy.php")
    suspend fun updateCallPrivacy(@Body request: PhpCallPrivacyRequest): Response<PhpApiResponse<PhpCallPrivacyDto>>

    /**
     * initiateCall and checkCallStatus share PhpCallResponseData, so the status returned by
     * polling with a call_id has the same shape as the result of starting the call.
     */
    @POST("initiate_call.php")
    suspend fun initiateCall(@Body request: PhpCallRequest): Response<PhpApiResponse<PhpCallResponseData>>

    /**
     * The payload is a list, so an empty list is a valid answer alongside a null data field.
     */
    @GET("check_pending_calls.php")
    suspend fun checkPendingCalls(@Query("user_id") userId: String): Response<PhpApiResponse<List<PhpPendingCallDto>>>

    @GET("check_call_status.php")
    suspend fun checkCallStatus(@Query("call_id") callId: String): Response<PhpApiResponse<PhpCallResponseData>>

    /**
     * answerCall, endCall and notifyRinging all take the same PhpCallActionRequest body and differ
     * only in the script they hit.
     */
    @POST("answer_call.php")
    suspend fun answerCall(@Body request: PhpCallActionRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    @POST("end_call.php")
    suspend fun endCall(@Body request: PhpCallActionRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    @GET("get_call_history.php")
    suspend fun getCallHistory(@Query("user_id") userId: String): Response<PhpApiResponse<List<PhpCallHistoryDto>>>

    @POST("clear_call_history.php")
    suspend fun clearCallHistory(@Body request: PhpUserIdRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    @POST("delete_call_history.php")
    suspend fun deleteCallHistory(@Body request: PhpDeleteCallHistoryRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    @POST("notify_ringing.php")
    suspend fun notifyRinging(@Body request: PhpCallActionRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    /**
     * Signalling messages go through ordinary POST requests, so each signal costs one round trip,
     * and the reply carries PhpWebRtcSignalData.
     */
    @POST("webrtc_signal.php")
    suspend fun sendWebRtcSignal(@Body request: PhpWebRtcSignalRequest): Response<PhpApiResponse<PhpWebRtcSignalData>>

    @POST("update_message_keys.php")
    suspend fun updateMessageKeys(@Body request: PhpMessageKeysRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    @GET("get_message_keys.php")
    suspend fun getMessageKeys(@Query("user_id") userId: String): Response<PhpApiResponse<PhpMessageKeysDto>>

    @GET("get_conversations.php")
    suspend fun getConversations(@Query("user_id") userId: String): Response<PhpApiResponse<List<PhpConversationDto>>>

    /**
     * Kotlin fills the defaults before Retrofit sees the call, so every query parameter is always
     * sent. For example, getMessages("a", "b") requests
     * user_id=a&peer_id=b&after_id=0&before_id=0&limit=50&only_unread=0. The onlyUnread value is
     * an Int rather than a Boolean, so it is sent as a number.
     */
    @GET("get_messages.php")
    suspend fun getMessages(
        @Query("user_id") userId: String,
        @Query("peer_id") peerId: String,
        @Query("after_id") afterId: Long = 0,
        @Query("before_id") beforeId: Long = 0,
        @Query("limit") limit: Int = 50,
        @Query("only_unread") onlyUnread: Int = 0
    ): Response<PhpApiResponse<PhpMessagesPageDto>>

    @POST("send_message.php")
    suspend fun sendMessage(@Body request: PhpSendMessageRequest): Response<PhpApiResponse<PhpMessageDto>>

    /**
     * This uses the same multipart layout as uploadAvatar, with message_type added as a second
     * named text part. The upload returns a PhpMessageMediaUploadDto rather than a message, so
     * sending the message is a separate sendMessage call.
     */
    @Multipart
    @POST("upload_message_media.php")
    suspend fun uploadMessageMedia(
        @Part("user_id") userId: RequestBody,
        @Part("message_type") messageType: RequestBody,
        @Part media: MultipartBody.Part
    ): Response<PhpApiResponse<PhpMessageMediaUploadDto>>

    @POST("mark_messages_read.php")
    suspend fun markMessagesRead(@Body request: PhpMarkMessagesReadRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    @POST("mark_message_delivered.php")
    suspend fun markMessageDelivered(@Body request: PhpMarkMessageDeliveredRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    @POST("delete_message_media.php")
    suspend fun deleteMessageMedia(@Body request: PhpDeleteMessageMediaRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    @POST("delete_message.php")
    suspend fun deleteMessage(@Body request: PhpDeleteMessageRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    @POST("clear_conversation.php")
    suspend fun clearConversation(@Body request: PhpClearConversationRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    @POST("update_presence.php")
    suspend fun updatePresence(@Body request: PhpPresenceUpdateRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    /**
     * Presence is queried for a pair of users rather than for one, so the requesting user_id is
     * always sent as well.
     */
    @GET("get_presence.php")
    suspend fun getPresence(
        @Query("user_id") userId: String,
        @Query("peer_id") peerId: String
    ): Response<PhpApiResponse<PhpPresenceDto>>

    /**
     * Paging uses limit and offset, in contrast to the id cursors used for messages. With the
     * defaults, a second page needs offset = 20.
     */
    @GET("get_publications.php")
    suspend fun getPublications(
        @Query("user_id") userId: String,
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0
    ): Response<PhpApiResponse<List<PhpPublicationDto>>>

    @GET("get_publication.php")
    suspend fun getPublication(
        @Query("publication_id") publicationId: Long,
        @Query("user_id") userId: String
    ): Response<PhpApiResponse<PhpPublicationDto>>

    @GET("get_publication_videos.php")
    suspend fun getPublicationVideos(
        @Query("user_id") userId: String,
        @Query("limit") limit: Int = 10,
        @Query("offset") offset: Int = 0
    ): Response<PhpApiResponse<List<PhpPublicationDto>>>

    /**
     * The authorId default refers to the earlier userId parameter. Omitting it therefore lists the
     * caller's own publications, with limit=40 and offset=0 also sent.
     */
    @GET("get_user_publications.php")
    suspend fun getUserPublications(
        @Query("user_id") userId: String,
        @Query("author_id") authorId: String = userId,
        @Query("limit") limit: Int = 40,
        @Query("offset") offset: Int = 0
    ): Response<PhpApiResponse<List<PhpPublicationDto>>>

    @POST("create_publication.php")
    suspend fun createPublication(@Body request: PhpCreatePublicationRequest): Response<PhpApiResponse<PhpPublicationDto>>

    /**
     * Publication media is uploaded on its own, and the returned PhpPublicationMediaUploadDto is
     * separate from the PhpPublicationDto that createPublication later produces.
     */
    @Multipart
    @POST("upload_publication_media.php")
    suspend fun uploadPublicationMedia(
        @Part("user_id") userId: RequestBody,
        @Part("publication_type") publicationType: RequestBody,
        @Part media: MultipartBody.Part
    ): Response<PhpApiResponse<PhpPublicationMediaUploadDto>>

    /**
     * Both interaction and view marking return the full PhpPublicationDto, so counts in the caller
     * can be refreshed from the response.
     */
    @POST("publication_interaction.php")
    suspend fun publicationInteraction(@Body request: PhpPublicationInteractionRequest): Response<PhpApiResponse<PhpPublicationDto>>

    @POST("mark_publication_view.php")
    suspend fun markPublicationView(@Body request: PhpMarkPublicationViewRequest): Response<PhpApiResponse<PhpPublicationDto>>

    /**
     * The userId default is an empty string rather than null, so Retrofit still includes the
     * user_id parameter in the query.
     */
    @GET("get_publication_comments.php")
    suspend fun getPublicationComments(
        @Query("publication_id") publicationId: Long,
        @Query("user_id") userId: String = ""
    ): Response<PhpApiResponse<List<PhpPublicationCommentDto>>>

    @GET("get_publication_likes.php")
    suspend fun getPublicationLikes(
        @Query("publication_id") publicationId: Long
    ): Response<PhpApiResponse<List<PhpUserDto>>>

    @POST("update_publication.php")
    suspend fun updatePublication(@Body request: PhpUpdatePublicationRequest): Response<PhpApiResponse<PhpPublicationDto>>

    @POST("delete_publication.php")
    suspend fun deletePublication(@Body request: PhpDeletePublicationRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    @GET("get_stories.php")
    suspend fun getStories(
        @Query("user_id") userId: String
    ): Response<PhpApiResponse<List<PhpStoryDto>>>

    @POST("create_story.php")
    suspend fun createStory(@Body request: PhpCreateStoryRequest): Response<PhpApiResponse<PhpStoryDto>>

    /**
     * This follows the same multipart pattern as the other uploads, with story_type as the named
     * type part.
     */
    @Multipart
    @POST("upload_story_media.php")
    suspend fun uploadStoryMedia(
        @Part("user_id") userId: RequestBody,
        @Part("story_type") storyType: RequestBody,
        @Part media: MultipartBody.Part
    ): Response<PhpApiResponse<PhpStoryMediaUploadDto>>

    @POST("story_interaction.php")
    suspend fun storyInteraction(@Body request: PhpStoryInteractionRequest): Response<PhpApiResponse<PhpStoryDto>>

    @POST("mark_story_view.php")
    suspend fun markStoryView(@Body request: PhpMarkStoryViewRequest): Response<PhpApiResponse<PhpStoryDto>>

    /**
     * The story id is a Long and travels in the query next to the requesting user_id.
     */
    @GET("get_story_viewers.php")
    suspend fun getStoryViewers(
        @Query("story_id") storyId: Long,
        @Query("user_id") userId: String
    ): Response<PhpApiResponse<List<PhpStoryViewerDto>>>

    @POST("delete_story.php")
    suspend fun deleteStory(@Body request: PhpDeleteStoryRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    /**
     * The token is sent inside a PhpTokenUpdateRequest body and the reply is only a
     * PhpSimpleResponseData.
     */
    @POST("update_fcm_token.php")
    suspend fun updateFcmToken(@Body request: PhpTokenUpdateRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    @GET("get_notifications.php")
    suspend fun getNotifications(
        @Query("user_id") userId: String
    ): Response<PhpApiResponse<List<PhpAppNotificationDto>>>

    @POST("mark_notification_read.php")
    suspend fun markNotificationRead(@Body request: PhpMarkNotificationReadRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    @POST("notify_message.php")
    suspend fun notifyMessage(@Body request: PhpNotifyMessageRequest): Response<PhpApiResponse<PhpNotifyMessageDto>>

    @GET("get_followers.php")
    suspend fun getFollowers(
        @Query("user_id") userId: String
    ): Response<PhpApiResponse<List<PhpUserDto>>>

    @GET("get_following.php")
    suspend fun getFollowing(
        @Query("user_id") userId: String
    ): Response<PhpApiResponse<List<PhpUserDto>>>

    @GET("suggestions.php")
    suspend fun getSuggestions(
        @Query("user_id") userId: String
    ): Response<PhpApiResponse<List<PhpUserDto>>>

    @GET("search_users.php")
    suspend fun searchUsers(
        @Query("user_id") userId: String,
        @Query("query") query: String
    ): Response<PhpApiResponse<List<PhpUserDto>>>

    /**
     * followUser and unfollowUser share one request type, as do blockUser and unblockUser. Only
     * the script path decides the direction of each change.
     */
    @POST("follow.php")
    suspend fun followUser(@Body request: PhpFollowRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    @POST("unfollow.php")
    suspend fun unfollowUser(@Body request: PhpFollowRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    @POST("block_user.php")
    suspend fun blockUser(@Body request: PhpBlockRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    @POST("unblock_user.php")
    suspend fun unblockUser(@Body request: PhpBlockRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    @POST("create_support_case.php")
    suspend fun createSupportCase(@Body request: PhpSupportCaseRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    @POST("start_support_chat.php")
    suspend fun startSupportChat(@Body request: PhpSupportChatSessionRequest): Response<PhpApiResponse<PhpSupportChatSessionDto>>

    /**
     * Takes no parameters and returns an ordinary PhpUserDto, so the support account can be shown
     * like any other user.
     */
    @GET("get_support_account.php")
    suspend fun getSupportAccount(): Response<PhpApiResponse<PhpUserDto>>

    @POST("send_support_chat_message.php")
    suspend fun sendSupportChatMessage(@Body request: PhpSendSupportChatMessageRequest): Response<PhpApiResponse<PhpSupportChatMessageDto>>

    /**
     * The support chat is keyed by a session token rather than a user id. The after_id value works
     * as a cursor: 0 asks from the start, and a later call passes the last id already received.
     */
    @GET("get_support_chat_messages.php")
    suspend fun getSupportChatMessages(
        @Query("session_token") sessionToken: String,
        @Query("after_id") afterId: Long = 0
    ): Response<PhpApiResponse<PhpSupportChatPageDto>>

    /**
     * The query name is support_user_id, unlike the user_id used by the other endpoints.
     */
    @GET("get_assigned_support_chats.php")
    suspend fun getAssignedSupportChats(
        @Query("support_user_id") supportUserId: String
    ): Response<PhpApiResponse<List<PhpAssignedSupportChatDto>>>

    @POST("resolve_support_chat.php")
    suspend fun resolveSupportChat(@Body request: PhpResolveSupportChatRequest): Response<PhpApiResponse<PhpSimpleResponseData>>

    /**
     * The upload is tied to the session_token rather than a user_id, so it belongs to the chat
     * session.
     */
    @Multipart
    @POST("upload_support_media.php")
    suspend fun uploadSupportMedia(
        @Part("session_token") sessionToken: RequestBody,
        @Part("message_type") messageType: RequestBody,
        @Part media: MultipartBody.Part
    ): Response<PhpApiResponse<PhpSupportMediaUploadDto>>

    /**
     * Only a simple acknowledgement comes back, so any later account state has to be read through
     * other calls.
     */
    @POST("request_account_deletion.php")
    suspend fun requestAccountDeletion(@Body request: PhpAccountDeletionRequest): Response<PhpApiResponse<PhpSimpleResponseData>>
}
