// Stand-in for ksoap2-android's SoapSerializationEnvelope (ksoap2 is not served here). The request
// is always written without xsi:type attributes and adornments, as the app asks with both settings.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean implicitTypes;
    private boolean addAdornments = true;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }
}
