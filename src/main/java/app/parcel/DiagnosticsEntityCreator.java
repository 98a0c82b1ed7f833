/*
 * Rebuilds a FavaDiagnosticsEntity from a safe-parcel stream. It reads tagged fields until the
 * object's end position, keeping field 1 as the version code, field 2 as the namespace and field 3
 * as the type number.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.FavaDiagnosticsEntity;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DiagnosticsEntityCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        String namespace = null;
        int typeNum = 0;
        // Fields may come in any order. A field that never appears keeps its default of 0 or null.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                versionCode = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                namespace = SafeParcelReader.createString(parcel, header);
            } else if (fieldId != 3) {
                // Unknown ids are skipped by their header length, so extra fields do not break
                // reading.
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                typeNum = SafeParcelReader.readInt(parcel, header);
            }
        }
        // Checks that reading stopped exactly at the object's end position.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new FavaDiagnosticsEntity(versionCode, namespace, typeNum);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FavaDiagnosticsEntity[size];
    }
}
