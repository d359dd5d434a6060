package com.telvelix.acl;

import com.telvelix.acl.model.AccountDeviceActivationResponse;
import com.telvelix.acl.model.AccountDeviceActivationStatusResponse;
import com.telvelix.acl.model.AccountInfo;
import com.telvelix.acl.model.BasicAccountInfo;
import com.telvelix.acl.model.BlockedNumberResponse;
import com.telvelix.acl.model.BundlePlanInfo;
import com.telvelix.acl.model.Contacts;
import com.telvelix.acl.model.Country;
import com.telvelix.acl.model.EmailVerificationResponse;
import com.telvelix.acl.model.Entitlement;
import com.telvelix.acl.model.GrantType;
import com.telvelix.acl.model.IncomingCallPrefResponse;
import com.telvelix.acl.model.LandingPage;
import com.telvelix.acl.model.ListCallsResponse;
import com.telvelix.acl.model.ListSmsResponse;
import com.telvelix.acl.model.OAuthToken;
import com.telvelix.acl.model.OAuthTokenWithPhoneNumber;
import com.telvelix.acl.model.Phone;
import com.telvelix.acl.model.PhoneIdentification;
import com.telvelix.acl.model.PhoneRadioType;
import com.telvelix.acl.model.PhoneSimIdentification;
import com.telvelix.acl.model.PlainJsonStatus;
import com.telvelix.acl.model.Plan;
import com.telvelix.acl.model.PlayStoreVersion;
import com.telvelix.acl.model.Product;
import com.telvelix.acl.model.PromoOffer;
import com.telvelix.acl.model.PromoOfferItems;
import com.telvelix.acl.model.Purchase;
import com.telvelix.acl.model.PushDeviceType;
import com.telvelix.acl.model.SendSmsResponse;
import com.telvelix.acl.model.ServiceOrderStatus;
import com.telvelix.acl.model.SipConfig;
import com.telvelix.acl.model.SwitchBundleResponse;
import com.telvelix.acl.model.User;
import com.telvelix.acl.model.UserIdentityConfirmationResponse;
import com.telvelix.acl.model.UserIdentityResponse;
import com.telvelix.acl.model.VmListResponse;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedString;

/**
 * Retrofit 1 service definition for the TelveLix API. Methods are synchronous: each call blocks
 * the calling thread until the response arrives, so do not invoke them on the main thread. Most
 * calls authenticate through an accessToken query parameter rather than a header.
 */
public interface TelveLix {

	/**
	 * Acquire a new auth token from the auth server using a refresh token obtained in a previous request to the API.
	 * @param telvelixAuth The HTTP authorization header, using the application-id:application-password Basic auth pattern
	 * @param refreshToken The previously obtained refresh token
	 * @param grantType	choose what is appropriate for the other parameters
	 */
	@FormUrlEncoded
	@POST("/auth/token")
	OAuthToken authWithRefreshToken(@Header("Authorization") String telvelixAuth,
			@Field("refresh_token") String refreshToken,
			@Field("grant_type") GrantType grantType
	);

    /**
     * Acquire a new auth token using user credentials
     * @param username (required) The usename
     * @param password (required) The password
     * @param grantType as needed
     * @return OAuthToken on success
     */
    @FormUrlEncoded
    @POST("/auth/token")
    OAuthToken authWithUsernameAndPassword(@Header("Authorization") String telvelixAuth,
        @Field("username") String username,
        @Field("password") String password,
        @Field("grant_type") GrantType grantType
   );

	/**
	 * Token request for a device, sent as form fields to the same endpoint as the other grants;
	 * grantType tells the server which set of fields to read. The second device and SIM ids may be
	 * null, since Retrofit leaves out form fields whose value is null.
	 */
	@FormUrlEncoded
	@POST("/auth/token")
	OAuthToken authWithDeviceId(@Header("Authorization") String telvelixAuth,
                                                      @Field("device_id") String deviceId,
                                                      @Field("device_id2") String deviceId2,
                                                      @Field("deviceSid") String deviceSid,
                                                      @Field("deviceSid2") String deviceSid2,
                                                      @Field("radioType")PhoneRadioType radioType,
                                                      @Field("grant_type") GrantType grantType
                                                      );

	/**
	 * @param mediaFile may be null
	 */
	@Multipart
	@POST("/phone/sendsms")
	SendSmsResponse sendSms(@Query("accessToken") String accessToken,
							@Part("to_numbers") TypedString to_numbers,
							@Part("message_body") TypedString message_body,
							@Part("media_file") TypedInput mediaFile // + (bin contents)
	);

    /**
     * Start and end dates are boxed Longs, so null leaves that bound out of the query. The three
     * booleans are primitives and are always sent.
     */
    @GET("/phone/listsms")
    ListSmsResponse listSms(@Query("accessToken") String accessToken,
									@Query("startDate") Long startDate,
									@Query("endDate") Long endDate,
									@Query("includeOutgoing") boolean includeOutgoing,  // Should Sms sent by client users be returned as part of the result?
									@Query("includeDeleted") boolean includeDeleted,  // Should Sms marked as deleted be returned as part of result ?
                                    @Query("includeRead") boolean includeRead  // Should Sms marked as Read be returned as part of result ?
	);

    /**
     * Same paging and filter rules as listSms, with an extra flag for incoming calls; every flag
     * is always sent.
     */
    @GET("/phone/calls")
    ListCallsResponse listCalls(@Query("accessToken") String accessToken,
									@Query("startDate") Long startDate,
									@Query("endDate") Long endDate,
									@Query("includeOutgoing") boolean includeOutgoing,  // Should Calls(CDRs) sent by client users be returned as part of the result?
									@Query("includeIncoming") boolean includeIncoming, // Should Calls(CDRs) received by client users be returned as part of the result?
									@Query("includeDeleted") boolean includeDeleted, // Should Calls(CDRs) marked as deleted be returned as part of result ?
                                    @Query("includeRead") boolean includeRead
	);

	@GET("/phone/balance")
	List<Plan> balance(@Query("accessToken") String accessToken);

	/**
	 * Returns the raw Response, so the caller must read and close the body.
	 */
	@GET("/phone/dataCallCredit")
	Response dataCallCredit(@Query("accessToken") String accessToken,
							@Query("from") String from,
							@Query("to") String to,
							@Query("time") Long time);

    /**
     * callIds is a single string passed as one query value; the caller joins several ids before
     * the call.
     */
    @DELETE("/phone/call")
    Response deleteCall(@Query("accessToken") String accessToken,
							   @Query("callIds") String callIds
	);

	/**
	 * messageIds is sent as one query value; several ids must be joined by the caller.
	 */
	@DELETE("/phone/sms")
	Response deleteSms(@Query("accessToken") String accessToken,
								 @Query("messageIds") String messageIds);

    @GET("/api/phone/blocklist")
    BlockedNumberResponse getCallBlockedList(@Query("accessToken") String accessToken);

    /**
     * Numbers to block go in one CSV query value. PUT adds to the existing list rather than
     * replacing it.
     */
    @PUT("/api/phone/blocklist")
    BlockedNumberResponse updateCallBlockedList(@Query("accessToken") String accessToken, @Query("phoneNumbersToAdd") String phoneNumbersAsCSV);

    /**
     * The numbers to unblock are also one CSV value in a query parameter, since this DELETE has no
     * body.
     */
    @DELETE("/api/phone/blocklist")
    BlockedNumberResponse deleteFromCallBlockedList(@Query("accessToken") String accessToken, @Query("phoneNumbersToRemove") String phoneNumbersAsCSV);

	/**
	 * Enum query values such as radioType are sent as their string form.
	 */
	@GET("/phone/device/config")
	SipConfig sipConfig(@Query("accessToken") String authtoken,
								  @Query("deviceId") String deviceId,
								  @Query("deviceSid") String deviceSid ,
								  @Query("radioType") PhoneRadioType rtype
	);

	/**
	 * Multipart upload with two identity documents. The text fields are TypedString so that each
	 * one travels as its own part.
	 */
	@Multipart
	@POST("/phone/userIdentity2")
	UserIdentityResponse storeUserIdentity(@Query("accessToken") String accessToken,
										   @Part("firstName") TypedString firstName,
										   @Part("lastName") TypedString lastName,
										   @Part("identityType") TypedString identityType,
                                           @Part("identityNumber") TypedString identityNumber,
                                           @Part("country") TypedString countryName,
                                           @Part("file1") TypedInput file1,
                                           @Part("file2") TypedInput file2
	);

	/**
	 * Uses an Authorization header, not an access token, because the account does not exist yet.
	 * The response carries both the token and the assigned phone number.
	 */
	@FormUrlEncoded
	@POST("/phone/account")
	OAuthTokenWithPhoneNumber createOttAccount(@Header("Authorization") String authorization,
			@Field("first_name") String firstName,
			@Field("last_name") String last_name,
			@Field("email") String email,
			@Field("password") String password,
			@Field("device_serial") String device_serial,
			@Field("country_code") String country_code
	);

	/**
	 * numToFetch is placed in the path and must not be null, since Retrofit rejects a null path
	 * value.
	 */
	@GET("/phone/getnumbers/{numToFetch}")
	List<String> getPhoneNumbers(@Query("accessToken") String accessToken,
										   @Path("numToFetch") Integer numToFetch,
										   @Query("area_code") String area_code
	);

	/**
	 * Orders any number in the given area code; orderPhoneNumber below picks an exact number.
	 */
	@GET("/phone/ordernumber")
	Phone orderNumber(@Query("accessToken") String accessToken,
							   @Query("area_code") String area_code
	);

	/**
	 * Order a specific phone number
	 */
	@PUT("/phone/ordernumber/{phoneNumber}")
	Phone orderPhoneNumber(@Query("accessToken") String accessToken,
						 	@Path("phoneNumber") String phoneNumber
	);

/*
 * Mark as Read or Unread
 ***********************************************/
    @PUT("/phone/sms/read")
    Response markSmsAsRead(@Query("accessToken") String accessToken,
                                  @Query("messageIds") String messageIds,
                                  @Query("read") boolean markAsRead);

	/**
	 * The read flag sets either state, so the same call also marks calls as unread.
	 */
	@PUT("/phone/call/read")
    Response markCallAsRead(@Query("accessToken") String accessToken,
                                 @Query("callIds") String callIds,
                                 @Query("read") boolean markAsRead);
	/**
     *
     * Undelete the call(s) - removes the delete flag.
     *
     * @param accessToken The OAuth access token
     * @param callIds The id of the call to undelete
     */
    @PUT("/phone/call/undelete")
    Response undeleteCall(@Query("accessToken") String accessToken,
                                 @Query("callIds") String callIds
    );

    /**
     * Mirrors undeleteCall for messages; several ids are joined into one string.
     */
    @PUT("/phone/sms/undelete")
    Response undeleteSms(@Query("accessToken") String accessToken,
                                @Query("messageIds") String messageIds
    );

    /**
     * The report map is serialized by the converter as the request body.
     */
    @POST("/phone/report")
    Response submitDiagnosticReport(@Query("accessToken") String accessToken, @Body Map<String, String> report);

    /**
     * Overload for a device without an access token: it is identified by radio type, device id and
     * ICCIDs.
     */
    @POST("/phone/report/native")
    Response submitDiagnosticReport(@Query("radioType") PhoneRadioType rtype,
                                      @Query("deviceId") String deviceId,
                                      @Query("iccid1") String iccid1,
                                      @Query("iccid2") String iccid2,
                                      @Body Map<String, String> report);

	/**
	 * Account creation without a credit card. A second device serial covers dual-slot phones.
	 */
	@FormUrlEncoded
	@POST("/phone/account/nocc")
	OAuthTokenWithPhoneNumber createOttAccountNoCC(@Header("Authorization") String authorization,
												   @Field("first_name") String firstName,
												   @Field("last_name") String lastName,
												   @Field("email") String email,
												   @Field("password") String password,
												   @Field("device_serial") String imeiNumber,
												   @Field("country_code") String countryCode,
												   @Field("device_serial2") String imeiNum2
	);

	/***
	 * Starts the email verification for account creation
	 */
	@FormUrlEncoded
	@POST("/phone/email/verify/initialize")
	Response emailVerifyInitialize(
										  @Field("firstName") String firstName,
										  @Field("lastName") String lastName,
                                          @Field("email") String email,
										  @Field("password") String password,
										  @Field("deviceSerial") String serialNumber,
										  @Field("custom") String deviceInfo,
                                          @Field("countryCode") String countryCode
	);
	/***
	 * Finishes the email verification for account creation
	 */
	@FormUrlEncoded
	@POST("/phone/email/verify/finalize")
	OAuthTokenWithPhoneNumber emailVerifyFinalize(@Header("Authorization") String authorization,
												  @Field("email") String email,
												  @Field("password") String password,
												  @Field("deviceSerial") String serialNumber,
												  @Field("verificationCode") String code,
												  @Field("custom") String deviceInfo,
                                                  @QueryMap Map<String, String> userDetails
	);


	/**
	 * Can be polled after emailVerifyInitialize to see whether the code was confirmed.
	 */
	@GET("/phone/email/verify/status")
	EmailVerificationResponse emailVerifyStatus(@Query("email") String email);

    /**
     * Form-encoded, so the email goes in the body and not in the URL.
     */
    @FormUrlEncoded
    @POST("/user/password/reset")
    Response resetPassword(@Field("email") String email);


	/**
	 * Asks the server to send the verification email again.
	 */
	@GET("/phone/email/verify/refresh")
	Response emailVerifyRefresh(@Query("email") String email);  // The url query param MUST be "email", do NOT use "email_address"


	/**
	 * The contacts object is serialized as the JSON body.
	 */
	@POST("/phone/friends/invites")
	PlainJsonStatus sendViralInvites(@Query("accessToken") String accessToken,
									 // request body
									 @Body Contacts friends );

	@GET("/phone/getincomingcallpref")
	IncomingCallPrefResponse getIncomingCallPref(@Query("accessToken") String accessToken);

    /**
     * usePV is a primitive and is always sent.
     */
    @PUT("/phone/setincomingcallpref")
    Response setIncomingCallPreference(@Query("accessToken") String accessToken, @Query("usePV") boolean usePV);

	/**
	 * Takes no token and can be called before login.
	 */
	@GET("/phone/offerLandingPage")
	LandingPage getLandingPage();

	/**
	 * Both group and numberOfOffers are path segments.
	 */
	@GET("/phone/offer/{group}/{numberOfOffers}")
	PromoOfferItems getPromoOfferItemsForGroup(@Query("accessToken") String accessToken, @Path("group") String group, @Path("numberOfOffers") int numberOfOffers);

    /**
     * Default promo offer for the account.
     */
    @GET("/phone/offer/default")
	PromoOffer getPromoOfferDefault(@Query("accessToken") String accessToken);


	/***
	 *
	 * @param sim_iccid1  - SIM ICCID of first sim
	 * @param sim_iccid2  - SIM ICCID of second sim
	 */
	@GET("/phone/sim/identification")
	PhoneSimIdentification identifySim(@Query("iccid1") String sim_iccid1,
										@Query("iccid2") String sim_iccid2
	);

    /***
     *
     * @param sim_iccid1 - SIM ICCID of first sim
     */
    @GET("/phone/sim/identification")
    PhoneSimIdentification identifySimSingle(@Query("iccid1") String sim_iccid1
    );

	/**
	 * Identifies the phone from its device id and SIP id before any login.
	 */
	@GET("/phone/identification")
	PhoneIdentification identify(@Query("device_meid") String device_meid,
								 @Query("deviceSid") String deviceSid,
								 @Query("radioType") PhoneRadioType rtype
	);

	/**
	 * Returns the product set up for the new OTT plan.
	 */
	@GET("/phone/plan/initialize-ott")
	Product initializeOttPlan(@Query("accessToken") String accessToken);

	/**
	 * The SKU is a path segment, so characters that are not URL-safe get encoded.
	 */
	@PUT("/plan/order/international/{voicePlanSku}")
	Purchase addInternationalPlan(@Query("accessToken") String accessToken ,
								   @Path("voicePlanSku") String voicePlanSku
	);

	/**
	 * Takes no token and is used during signup.
	 */
	@GET("/phone/supportedCountries")
	List<Country> getSupportedCountries();




	@GET("/api/bundle/plan/current")
	BundlePlanInfo getCurrentBundlePlan(@Query("accessToken") String accessToken);


	@GET("/api/bundle/plan/available")
	List<BundlePlanInfo> getAvailableBundlePlans(@Query("accessToken") String accessToken);

	/**
	 * POST that swaps the current bundle for the given SKU.
	 */
	@POST("/api/bundle/plan/replace/{sku}")
	SwitchBundleResponse replaceBundlePlan(@Query("accessToken") String accessToken,
										   @Path("sku") String planSku
	);

	/**
	 * Device fields pick out which device on the account the info is for.
	 */
	@GET("/phone/account/info")
	AccountInfo getPhoneAccountInfo(@Query("accessToken") String accessToken,
										 @Query("deviceId") String deviceId,
										 @Query("deviceSid") String deviceSid,
										 @Query("radioType") PhoneRadioType radioType);


	@PUT("/phone/account/reactivate")
	AccountDeviceActivationResponse reactivateDormantDevice(@Query("accessToken") String accessToken);

	/**
	 * timeCreated is a Date in the path. Retrofit formats it with toString(), so the server must
	 * accept that form; it is taken from the reactivation response.
	 */
	@GET("/phone/account/reactivate/status/{timeCreated}")
	AccountDeviceActivationStatusResponse reactivateDormantDeviceOrderStatus(
			@Query("accessToken") String accessToken,
			@Path("timeCreated") Date timeCreated
	);

	/**
	 * A GET that places an order; the caller polls addServiceStatus afterwards.
	 */
	@GET("/service/add/{sku}")
	Purchase addService(@Query("accessToken") String accessToken,
									 @Path("sku") String skuNumber);


	@GET("/service/add/status/{sku}")
	ServiceOrderStatus addServiceStatus(@Query("accessToken") String accessToken,
										@Path("sku") String skuNumber
	);

	@GET("/user/info")
    User getUserInfo(@Query("accessToken") String accessToken);

	@GET("/phone/userIdentity/confirmation")
	UserIdentityConfirmationResponse getUserIdentityConfirmation(@Query("accessToken") String accessToken);

    /**
     * Registration uses GET with every value in the query string.
     */
    @GET("/phone/push/register/token")
    Response registerPushToken(@Query("accessToken") String accessToken,
                               @Query("pushToken") String pushToken,
                               @Query("deviceId") String deviceId,
                               @Query("deviceSid") String deviceSid,
                               @Query("deviceType") PushDeviceType deviceType,
                               @Query("radioType") PhoneRadioType radioType);

    @GET("/phone/market")
	PlayStoreVersion getPlayStoreVersion(@Query("accessToken") String accessToken);

	/**
	 * Returns a Set, so any duplicate entitlements collapse.
	 */
	@GET("/api/entitlements")
	Set<Entitlement> getEntitlements(@Query("accessToken") String accessToken
	);

	@GET("/api/phone/vm/summary")
	VmListResponse getVoicemailUrls(@Query("accessToken") String accessToken
	);

	/**
	 * A GET that deletes; the voicemail is found by its URL from getVoicemailUrls.
	 */
	@GET("/api/phone/vm/delete")
	Response deleteVoiceMailByUrl(@Query("accessToken") String accessToken, @Query("url") String url
	);

	/*
 * switch device authentication account association
 */
	@PUT("/auth/account")
	BasicAccountInfo switchAccount(@Query("accessToken") String accessToken, @Query("accountId") String accountId
	);

}
