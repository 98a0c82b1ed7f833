/*
 * Rebuilds a zbp from a Parcel with the same field loop: it reads up to the object's end, takes
 * field 1 as a Credential, skips any other field by its header, and wraps the result.
 */
package credentials;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.internal.auth_api.zbp;

import parcel.ParcelHelper;

public final class CredentialResponseCreator implements Parcelable.Creator {
    public CredentialResponseCreator() {
        super();
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelHelper.readObjectEnd(parcel);
        // Null when the parcel carries no field 1; a repeated field 1 overwrites the earlier one.
        Credential credential = null;
        while(parcel.dataPosition() < end) {
            int header = ParcelHelper.readFieldHeader(parcel);
            if(ParcelHelper.getFieldId(header) != 1) {
                ParcelHelper.skipField(parcel, header);
            }
            else {
                credential = ParcelHelper.readParcelable(parcel, header, Credential.CREATOR);
            }
        }

        ParcelHelper.finishObject(parcel, end);
        return new zbp(credential);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zbp[size];
    }
}
