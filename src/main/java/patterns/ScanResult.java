package patterns;

import com.google.zxing.ResultPoint;

/**
 * One detection: a class identifier, the bar widths, and a segment from startX to endX on row
 * scanY.
 */
public final class ScanResult {
    private final ResultPoint[] segments;
    private final int[] bits;
    private final int classId;

    public ScanResult(int symbologyIdentifier, int[] barWidths, int startX, int endX, int scanY) {
        this.classId = symbologyIdentifier;
        this.bits = barWidths;
        float y = scanY;
        // Both points share scanY, so the segment is always horizontal.
        this.segments = new ResultPoint[]{new ResultPoint(startX, y), new ResultPoint(endX, y)};
    }

    public ResultPoint[] getSegments() {
        return this.segments;
    }

    public int[] getBits() {
        // Returns the internal bar-width array without copying; callers must not mutate it.
        return this.bits;
    }

    public int getClassId() {
        return this.classId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ScanResult)) {
            return false;
        }
        // Results are equal when they share the same class identifier.
        return this.classId == ((ScanResult) obj).classId;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only classId.
        return this.classId;
    }
}
