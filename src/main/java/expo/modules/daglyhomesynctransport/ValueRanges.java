package expo.modules.daglyhomesynctransport;

public final class ValueRanges {

    public static final ValueRanges instance = new ValueRanges();

    private ValueRanges() {
    }

    /**
     * All four ranges are half-open with 2 as the lowest valid size; for example, descriptor sizes
     * run from 2 to 16384.
     */
    public final boolean isValidRequestSize(final int value) {
        return 2 <= value && value < 262145;
    }

    public final boolean isValidDescriptorSize(final int value) {
        return 2 <= value && value < 16385;
    }

    public final boolean isValidCarrierFrameSize(final int value) {
        return 2 <= value && value < 196609;
    }

    public final boolean isValidTranscriptMessageSize(final int value) {
        return 2 <= value && value < 48001;
    }
}
