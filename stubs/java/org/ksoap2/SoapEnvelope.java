// Stand-in for ksoap2-android's SoapEnvelope (ksoap2 is not served here): the SOAP version and the
// request and answer bodies that HttpTransportSE writes and reads.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final int VER12 = 120;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";

    public int version;
    public String env;
    public String enc;
    public String xsd = "http://www.w3.org/2001/XMLSchema";
    // read by HttpTransportSE for the answer's xsi:type attributes
    public String xsi = "http://www.w3.org/2001/XMLSchema-instance";
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
        env = version == VER12 ? ENV2003 : ENV;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
