/* Stand-in for the server's location service: referenced by the component, which calls none of it. */
package com.ibm.wsspi.kernel.service.location;

public class WsLocationAdmin {
}
