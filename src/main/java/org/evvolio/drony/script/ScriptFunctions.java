package org.evvolio.drony.script;

/**
 * Exposed to scripts under the name ScriptFunctions; renaming a method breaks the JavaScript
 * wrappers built in DuktapeScriptHelper.
 */
public interface ScriptFunctions {

    String dnsResolveNative(String host);

    String dnsResolveExNative(String host);

    String myIpAddressNative();

    String myIpAddressExNative();

    void wpadLog(String msg);

    String sortIpAddressList(String addrList);

    boolean isInNetEx(String ip, String dst);
}
