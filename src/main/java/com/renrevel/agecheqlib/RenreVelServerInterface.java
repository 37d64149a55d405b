/*
 * Declares callbacks for check and associate-data responses, carrying the same values as
 * RenreVelApi's listeners but as boxed Booleans.
 */
package com.renrevel.agecheqlib;

public interface RenreVelServerInterface {
    public void onCheckResponse(String rtn, String rtnmsg, int checktype, Boolean appauthorized, Boolean appblocked, int parentverified, Boolean under13, Boolean under18, Boolean underdevage, int trials);
    public void onAssociateDataResponse(String rtn, String rtnmsg);
}
