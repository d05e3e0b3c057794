package com.oracle.glcm.patch.auto.db.utils;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

/**
 * Reads ssh credentials for a host from an Oracle wallet.
 */
public class WalletHelper {

    public enum CredentialType { USERNAME, PASSWORD };

    /* @param walletLocation - location of the wallet directory.
     * @param walletPassword - As the user needs to make the input wallet password, a char[] array is expected.
     * @return - A map containing the CredentialType and value.
     */
    public static Map<CredentialType, String> 
                                getWalletInformationForLocalHost(
                                  File walletLocation, 
                                  char[] walletPassword) throws OPatchAutoException {

        String localHostName = null;
        try {
            localHostName = InetAddress.getLocalHost().getHostName();
            // Only the short host name is used, e.g. "db01.corp.local" becomes "db01". Wallet
            // entries must therefore be keyed by the short name.
            if(localHostName != null && localHostName.indexOf(".") != -1) {
                localHostName = localHostName.substring(0, localHostName.indexOf("."));
            }
        } catch (IOException e) {
            // A failed local host lookup is reported with the same code, 72047, as a wallet that
            // fails to open.
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72047)), 
                72047);
        }
        return getWalletInformationFor(walletLocation, walletPassword, localHostName); 
    }                        

    /* @param walletLocation - location of the wallet directory.
     * @param walletPassword - As the user needs to make the input wallet password, a char[] array is expected.
     * @param hostName       - host name for which credentials need to be picked up.
     * @return - A map containing the CredentialType and value.
     */
    public static Map<CredentialType, String> 
                               getWalletInformationFor(
                                                       File walletLocation, 
                                                       char[] walletPassword,
                                                       String hostName) throws OPatchAutoException {
        Map<CredentialType, String> credentials = null;
        OracleSecretStore oracleSecretStore = null;
        String passVal = null;
        String userName = null;
        OracleWallet _wallet = null;
        File _walletLocation = walletLocation;
        char[] _walletPassword = walletPassword;
        
        // A null location is rejected directly rather than being wrapped in an
        // OPatchAutoException.
        if(_walletLocation == null) {
          throw new NullPointerException("The wallet location provided was null.");
        }
        try {
            _wallet = new OracleWallet();
            _wallet.open(_walletLocation.getAbsolutePath(),
                         _walletPassword);
            if(_wallet != null) {
                try {
                    String protocol = "ssh";
                    oracleSecretStore = _wallet.getSecretStore();
                    // Credentials are looked up under "oracle" with the key "<host>:ssh", e.g.
                    // "db01:ssh". A secret-store failure is reported as 72048 and names the host.
                    passVal =  new String(oracleSecretStore.getPasswordCredential("oracle",hostName+":"+protocol));
                    userName =  new String(oracleSecretStore.getUsernameCredential("oracle",hostName+":"+protocol));
                    
                    credentials = new HashMap<CredentialType, String>();
                    credentials.put(CredentialType.USERNAME, userName);
                    credentials.put(CredentialType.PASSWORD, passVal);
                  
                 } catch (OracleSecretStoreException e) {
                     throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72048),hostName)
                                                   , 72048);
                 }
            }
        } catch (IOException e) {
            // An I/O failure while opening the wallet is reported as 72047.
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72047)), 
                72047);
        } 
        return credentials;
    }

}
