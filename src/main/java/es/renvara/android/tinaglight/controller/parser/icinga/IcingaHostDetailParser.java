/*
 * Fetches one host's extended status from the Icinga CGI as JSON and writes it into the Host
 * object given at construction. parse() requests extinfo with type=1 and the encoded host name,
 * joins the response lines into one string and walks to extinfo.host_info. copyDetailInfo then
 * fills a new StateInfo from that object and copyComments builds the comment list. The host
 * changes only after both copies finish, and any network, encoding or JSON failure surfaces as
 * NoNagiosRespond.
 */
package es.renvara.android.tinaglight.controller.parser.icinga;

import android.util.Log;

import es.renvara.android.tinaglight.controller.parser.nagios.ParsingProgressListener;
import es.renvara.android.tinaglight.exception.NagiosException;
import es.renvara.android.tinaglight.exception.NoNagiosRespond;
import es.renvara.android.tinaglight.model.Comment;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.StateInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IcingaHostDetailParser extends IcingaParser {
    /**
     * Model object that parse() changes in place; the caller reads the comments, acknowledge flags
     * and StateInfo back from it after parsing.
     */
    private Host host;

    public IcingaHostDetailParser(final NagiosAccount account, final boolean ignoreCertificate, final Host host) {
        super(account, ignoreCertificate);
        this.host = host;
    }

    /**
     * Builds one Comment per element of the optional comments array, so a missing comments key
     * gives an empty list rather than null. Fields read with optString(key) become empty strings
     * when absent.
     */
    protected ArrayList<Comment> copyComments(JSONObject json) throws JSONException {
        ArrayList<Comment> commentList = new ArrayList<Comment>();
        if (json.has("comments")) {
            JSONArray jscomments = json.getJSONArray("comments");
            for (int ctr = 0; ctr < jscomments.length(); ctr++) {
                // The try sits inside the loop, so an element that is not a JSON object is logged
                // and skipped while later comments are still collected. Only a comments value that
                // is not an array escapes to parse().
                try {
                    JSONObject jsc = jscomments.getJSONObject(ctr);
                    Comment comment = new Comment();
                    comment.setEntryTime(jsc.optString("entry_time"));
                    comment.setAuthor(jsc.optString("author"));
                    comment.setComment(jsc.optString("comment"));
                    comment.setCommentID(jsc.optString("comment_id"));
                    comment.setPersistent(jsc.optString("persistent"));
                    comment.setType(jsc.optString("comment_type"));
                    comment.setExpires(jsc.optString("expires"));
                    commentList.add(comment);
                } catch (JSONException e) {
                    Log.e("TiNag", "excpetion", e);
                }
            }
        }
        
        return commentList;
    }
    
    /**
     * Text fields use optString(key, null), so a missing key gives null rather than an empty
     * string. Flags use optBoolean, where a missing key reads as false. The host-specific keys are
     * host_is_flapping, host_in_scheduled_downtime and obsess_over_host.
     */
    protected void copyDetailInfo(JSONObject json, StateInfo detailInfo) throws JSONException {
        
        detailInfo.setHostStatus(json.optString("status",null));
        detailInfo.setStatusInformation(json.optString("status_information",null));
        detailInfo.setPerformanceData(json.optString("performance_data",null));
        detailInfo.setCurrentAttempt(json.optString("current_attempt",null));
        detailInfo.setLastCheckTime(json.optString("last_check_time",null));
        
        detailInfo.setCheckType(json.optString("check_type",null));
        detailInfo.setCheckLatency(json.optString("check_latency",null));
        detailInfo.setNextCheck(json.optString("next_scheduled_active_check",null));
        detailInfo.setLastStateChange(json.optString("last_state_change",null));
        detailInfo.setLastNotification(json.optString("last_notification",null));
        detailInfo.setFlapping(json.optString("host_is_flapping",null));
        detailInfo.setScheduledDowntime(json.optString("host_in_scheduled_downtime",null));
        
        detailInfo.setLastUpdate(json.optString("last_update",null));
        
        detailInfo.setActiveChecks(json.optBoolean("active_checks_enabled"));
        detailInfo.setPassiveChecks(json.optBoolean("passive_checks_enabled"));
        detailInfo.setObsessing(json.optBoolean("obsess_over_host"));
        detailInfo.setNotifications(json.optBoolean("notifications_enabled"));
        detailInfo.setEventHandler(json.optBoolean("event_handler_enabled"));
        detailInfo.setFlapDetection(json.optBoolean("flap_detection_enabled"));
        
    }
    
    @Override
    public void parse(ParsingProgressListener listener) throws NagiosException {
        StateInfo detailInfo = new StateInfo();
        try {
            // The host name is URL-encoded, so a name like web server is sent as web+server. An
            // UnsupportedEncodingException from encode is an IOException and takes that branch.
            HttpEntity entity = makeRequestGET("/cgi-bin/extinfo.cgi?type=1&host=" + URLEncoder.encode(host.getName(), "utf-8") + "&jsonoutput");
            StringBuffer sb = new StringBuffer();
            // With no entity the method returns normally without touching the host, and this
            // StateInfo is dropped.
            if (entity != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                String line = null;
                // Lines are appended without separators. Line breaks in JSON are only whitespace
                // between tokens, so the joined text parses the same as the body.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                Log.d("TiNag", "IcingaHostDetailParser::parse() " + sb.toString());
                // A body without extinfo.host_info throws JSONException; the host is then left
                // unchanged.
                JSONObject hostinfo = new JSONObject(sb.toString()).getJSONObject("extinfo").getJSONObject("host_info");
                copyDetailInfo(hostinfo,detailInfo);
                host.setCommentList(copyComments(hostinfo));
                // Both acknowledge flags are set to true for every host parsed here, whatever its
                // status.
                host.setCanBeAcknowledged(true);
                host.setCanBeUnAcknowledged(true);
                host.setStateInfo(detailInfo);
            }
        } catch (ClientProtocolException e) {
            Log.e("TiNag", "IcingaHostDetailParser::parse()", e);
            throw new NoNagiosRespond();
        } catch (IOException e) {
            Log.e("TiNag", "IcingaHostDetailParser::parse()", e);
            throw new NoNagiosRespond();
        } catch (JSONException e) {
            Log.e("TiNag", "IcingaHostDetailParser::parse()", e);
            throw new NoNagiosRespond();
        }
    }

}
