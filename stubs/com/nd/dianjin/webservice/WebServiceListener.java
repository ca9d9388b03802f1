/* Stand-in for the DianJin service's answer callback (see DianJinPlatform). */
package com.nd.dianjin.webservice;

public interface WebServiceListener<T> {
    void onResponse(int responseCode, T t);
}
