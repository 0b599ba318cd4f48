/*
 * Prepares one connection request in its constructor. The URL is built from the app token, the
 * stored device uuid and the encoded external magazine id. The PUT parameters come from the code,
 * the optional parameter and the reassign flag. Answer handling is inherited unchanged.
 */
package com.zenratra.keosklib.serverapi.pak;

import android.content.Context;
import android.net.Uri;

import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.util.AppConfig;

import java.util.Locale;

/**
 * Connects a print subscription code (PAK), with its optional parameter, to this device for the
 * group of a magazine; with reassign, a code that is connected to another device moves here where
 * the server allows it.
 * Scheme: PUT {HOST}/clientapi/v1/pak/app/{apptoken}/udid/{udid}/magazines/{magazine_external_id}
 * with the form parameters code, code_param (only where given) and reassign (true or false).
 */
public class PrintAboConnectionMagazineApiCall extends AbstractGenericPrintAboConnApiCall {

    private static final String CODE = "code";
    private static final String CODE_PARAM = "code_param";
    private static final String REASSIGN = "reassign";

    /**
     * @param externalMagazineId the external id of the magazine that the code is for
     * @param pakCode            the print subscription code
     * @param optionalParam      the code's parameter (such as a postcode), or null
     * @param codeReassign       true to move a code that is connected to another device
     */
    public PrintAboConnectionMagazineApiCall(Context context, String externalMagazineId, String pakCode,
                                             String optionalParam, boolean codeReassign) {
        super(context);
        // Read from the app configuration, unlike the authentication call, which takes its token
        // as an argument.
        String appToken = AppConfig.getInstance().getAppToken();
        // the device uuid that the authentification stored ("null" where it has not run yet)
        String uuid = Authentificator.getUUID(context);

        // Only the magazine id is encoded with Uri.encode, so an id such as a b becomes a%20b in
        // the path.
        setUrlString(String.format(Locale.US,
                Util.getServerUrlBase() + "/clientapi/v1/pak/app/%s/udid/%s/magazines/%s",
                appToken, uuid, Uri.encode(externalMagazineId)));

        getPutParameters().put(CODE, pakCode);
        // Without a parameter, the code_param key is left out entirely rather than sent empty.
        if (optionalParam != null) {
            getPutParameters().put(CODE_PARAM, optionalParam);
        }
        // The flag is always sent, as the text true or false.
        getPutParameters().put(REASSIGN, String.valueOf(codeReassign));
    }
}
