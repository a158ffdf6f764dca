/*
 * Holds the app's fixed values and its shared mutable state: backend address builders, in-app
 * purchase product ids, avatar names, activity request codes, image-loading options and a default
 * logged-out profile. Every address method prefixes the static URL field as it stands when called,
 * so assigning URL changes all later addresses, and arguments are joined into paths and query
 * strings as given. The static initializer fills the lists and builds the display options once,
 * when the class is first used. USER and the filter page fields are process-wide values that other
 * classes read and overwrite.
 */
package com.renvato.utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.wingo.renvato.nbadraft.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class Constants {

    public static class Config {
        public static final boolean DEVELOPER_MODE = false;
    }

    public static final String ChallengeInviteURL = "https://fb.me/CHALLENGE_INVITE_APP_LINK_ID";
    public static final String TournamentInviteURL = "https://fb.me/TOURNAMENT_INVITE_APP_LINK_ID";
    public static final String ShareImageURL = "https://images.sportsapp.example/shareapppicture/mockups.png";
    public static final String ShareURL = "http://app.sportsapp.example";
    /**
     * The renvato.url system property wins when set, otherwise the default address is used. The
     * field is not final, so assigning it at run time changes every address built afterwards.
     */
    public static String URL = System.getProperty("renvato.url", "http://api.sportsapp.example");
    public static final int NEW_USER_COINS = 2000;
    /**
     * Returned by Utils.getProfileInfo when nothing is stored. org.json accepts these
     * single-quoted keys, and the userId value testuser is the marker that Utils.hasProfileInfo
     * treats as not logged in.
     */
    public static String userString = "{'username':'Not Logged In','currentBalance':3000,'userId':'testuser','pictureUrl':'', 'avatarCode':'avatar_003'}";
    /**
     * Null until Utils.setProfileInfo assigns it. Nothing here reloads it from storage, so after a
     * process restart it is null again until set.
     */
    public static JSONObject USER = null;
    public static ArrayList<String> leagues = new ArrayList<String>();

    /**
     * Assigned once in the static block below, so every image load that uses it gets the same
     * placeholder and caching rules.
     */
    public static DisplayImageOptions options;

    public static final int ACTIVITY_PICKFRIENDS = 1001;

    /**
     * Codes passed with activity starts and results. Each value is distinct so a result handler
     * can tell the sources apart, though the values are not in numeric order: 119 sits between 110
     * and 120.
     */
    public static final int Code_from_Launch = 100;
    public static final int Code_from_SignUp = 101;
    public static final int RefreshAfterMakeBetRequest = 102;
    public static final int RefreshAfterMakeBetResult = 103;
    public static final int Code_from_SignUp_Cancel = 104;
    public static final int Code_from_Profile = 110;
    public static final int Code_Commentslist_Request = 120;
    public static final int Code_from_ProfileEdit = 119;
    public static final int Code_from_buyCoinsSuccessful = 121;

    /**
     * The reference is final but the list itself is mutable. Its three product ids are added in
     * the static block, and any code can still add or remove entries.
     */
    public static final ArrayList<String> SKU_LIST = new ArrayList<String>();

    /**
     * The default profile in userString uses avatar_003, one of the eight names added below.
     */
    public static final ArrayList<String> PROFILE_IMAGE_LIST = new ArrayList<String>();

    public static final ArrayList<String> SHARE_ICON_LIST = new ArrayList<String>();
    public static final String JSON_RESPONSE_ERROR_KEY = "error";
    public static final String FLURRY_ERRORTAG_JSONEXCEPTION = "JSONException";
    public static final String FLURRY_ERRORTAG_GAMELISTREFRESHWARNING = "GameListRefreshWarning";
    public static final String FLURRY_ERRORTAG_TOURNAMENT_CREATION_VALIDATION = "TournamentCreationValidation";

    static {
        // Runs once, when the class is initialised and before any static member is used, so the
        // lists are filled by the time callers read them. The order of the add calls fixes each
        // list's index order, for example coins1000 at index 0.
        SKU_LIST.add("coins1000");
        SKU_LIST.add("coins2500");
        SKU_LIST.add("coins5000");

        PROFILE_IMAGE_LIST.add("avatar_001");
        PROFILE_IMAGE_LIST.add("avatar_002");
        PROFILE_IMAGE_LIST.add("avatar_003");
        PROFILE_IMAGE_LIST.add("avatar_004");
        PROFILE_IMAGE_LIST.add("avatar_005");
        PROFILE_IMAGE_LIST.add("avatar_006");
        PROFILE_IMAGE_LIST.add("avatar_007");
        PROFILE_IMAGE_LIST.add("avatar_008");

        SHARE_ICON_LIST.add("com.android.email");
        SHARE_ICON_LIST.add("com.android.sms");
        SHARE_ICON_LIST.add("com.facebook");
        SHARE_ICON_LIST.add("com.twitter");

        // One drawable is shown while loading, for an empty address and on failure, so a picture
        // slot never shows blank. Images are kept in both the memory and disk caches, and EXIF
        // orientation is honoured when decoding.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.more_rank_person)
                .showImageForEmptyUri(R.drawable.more_rank_person).showImageOnFail(R.drawable.more_rank_person)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
    }

    public static String getURLBanner(String userId) {
        return URL + "/v1/users/" + userId + "/banners";
    }

    public static String getURLLogin() {
        return URL + "/v1/login";
    }

    public static String getURLBalance(String userId) {
        return URL + "/v1/users/" + userId + "/balance";
    }

    public static String getURLVerify() {
        return URL + "/v1/iap/validateAndroid";
    }

    public static String getURLNonce() {
        return URL + "/v1/iap/getNonce";
    }

    public static String getURLActivate() {
        return URL + "/v1/iap/activatePurchse";
    }

    /**
     * An empty month drops the month parameter, giving ?userId=u&league=l; any other month is
     * placed between userId and league. month must not be null, since equals is called on it.
     */
    public static String getURLRanking(String userId, String month, String league) {
        if (month.equals("")) {
            return URL + "/v1/sports/ranking?userId=" + userId + "&league=" + league;

        } else {
            return URL + "/v1/sports/ranking?userId=" + userId + "&month=" + month + "&league=" + league;

        }
    }

    public static String getURLProfile(String userId) {
        return URL + "/v1/users/" + userId;
    }

    public static String getURLProfileHistory(String userId) {
        return URL + "/v1/users/" + userId + "/history";
    }

    public static String getURLProfileHistoryGameQuestion(String userId, String gameId) {
        return URL + "/v1/users/" + userId + "/history" + "/" + gameId + "/qs";
    }

    public static String getURLCheckFollowingUser(String userId, String followingUserId) {
        return URL + "/v1/users/" + userId + "/isfollowing" + "/" + followingUserId;
    }

    public static String getURLFollowing(String userId) {
        return URL + "/v1/users/" + userId + "/followings";
    }

    public static String getURLFollower(String userId) {
        return URL + "/v1/users/" + userId + "/followers";
    }

    public static String getURLAllConnections(String userId) {
        return URL + "/v1/users/" + userId + "/connections";
    }

    public static String getURLGamesUpcoming(String userId, String league) {
        return URL + "/v1/sports/all/leagues/" + league + "/games/upcoming" + "?userId=" + userId;
    }

    /**
     * The league segment is fixed to epl whatever the game. getURLGamesUpcoming, by contrast,
     * takes the league from its caller.
     */
    public static String getURLGamesQuestion(String userId, String gameId) {
        return URL + "/v1/sports/all/leagues/epl/games/" + gameId + "/qs" + "?userId=" + userId;
    }

    public static String getURLGamesPast(String userId, String league) {
        return URL + "/v1/sports/all/leagues/" + league + "/games/past" + "?userId=" + userId;
    }

    public static String getURLGamesPastRanking(String userId, String gameId) {
        return URL + "/v1/sports/soccer/leagues/all/games/" + gameId + "/ranking" + "?userId=" + userId;
    }

    public static String getURLGamesPastFollowingRanking(String userId, String gameId) {
        return URL + "/v1/sports/soccer/leagues/all/games/" + gameId + "/followingRanking" + "?userId=" + userId;
    }

    /**
     * typeofFollowing becomes the last path segment as given, so passing followers yields the same
     * address as getURLFollower.
     */
    public static String getURLFollowingList(String userId, String typeofFollowing) {
        return URL + "/v1/users/" + userId + "/" + typeofFollowing;
    }

    public static String getURLSignUpNewUser() {
        return URL + "/v1/users/new";
    }

    public static String getURLRequestPasswordReset() {
        return URL + "/v1/users/requestPasswordReset";
    }

    public static String getURLGamesQuestionComments(String gameId, String questionId) {
        return URL + "/v1/sports/all/leagues/all/games/" + gameId + "/qs/" + questionId + "/comments";
    }

    public static String getURLNewFbUser() {
        return URL + "/v1/users/new/fb";
    }

    public static String getURLGamesQuestionsDetails(String userId, String gameId, String questionId) {
        return URL + "/v1/sports/all/leagues/epl/games/" + gameId + "/qs/" + questionId + "?userId=" + userId;
    }

    public static String getURLMakeBet() {
        return URL + "/v1/sports/soccer/leagues/all/wagers/new";
    }

    public static String getURLMakeTournament() {
        return URL + "/v1/tournament/new";
    }

    public static String getURLTournamentInvite(String tournamentId) {
        return URL + "/v1/tournament/" + tournamentId + "/members";
    }

    public static String getURLTournamentListInvite(String userId) {
        return URL + "/v1/tournament/invitation?userId=" + userId;
    }

    /**
     * Returns an address and fetches nothing. Both ids go into the query string.
     */
    public static String getChallenges(String userId, String gameId) {
        return URL + "/v1/challenges?userId=" + userId + "&gameId=" + gameId;
    }

    public static String getURLAcceptChallenge(String challengeId) {
        return URL + "/v1/challenges/accept?challengeId=" + challengeId;
    }

    public static String getURLIgnoreChallenge(String challengeId) {
        return URL + "/v1/challenges/ignore?challengeId=" + challengeId;
    }

    /**
     * Builds only the address. Like getChallenges it lacks the getURL prefix but follows the same
     * URL-plus-path pattern.
     */
    public static String sendChallenges() {
        return URL + "/v1/challenges/new";
    }

    public static String getURLTournamentListEnrolled(String userId) {
        return URL + "/v1/tournament/enrollment?userId=" + userId;
    }

    public static String getURLTournamentRanking(String tournementId) {
        return URL + "/v1/tournament/" + tournementId;
    }

    /**
     * The search text is appended after search= with no encoding, so the caller must escape any
     * spaces or & in a name.
     */
    public static String getURLTournamentSearch(String tournementName) {
        return URL + "/v1/tournament/list?search=" + tournementName;
    }

    public static String getURLIgnoreTournament(String tournamentId) {
        return URL + "/v1/tournament/invitation/ignore?tournamentId=" + tournamentId;
    }

    public static String getURLAcceptTournament(String tournamentId) {
        return URL + "/v1/tournament/invitation/accept?tournamentId=" + tournamentId;
    }

    /**
     * tournamentId is a path segment here, whereas the accept and ignore calls above pass it as a
     * query parameter.
     */
    public static String getURLJoinTournament(String tournamentId) {
        return URL + "/v1/tournament/enroll/" + tournamentId;
    }

    public static String getURLAppVersion() {
        return URL + "/v1/versionstatus/android";
    }

    /******************
     * Feed Filter params;
     *********************************/
    public static int Filter_Game_Page = 0;
    /**
     * Plain mutable statics: every reader in the process sees the same page index, and the value
     * lasts only as long as the process.
     */
    public static int Filter_Ranking_Page = 0;

}
