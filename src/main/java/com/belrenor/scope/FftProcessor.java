/*
 * Computes the magnitude spectrum of 512 interleaved samples and reports its strongest bin.
 * peakBin packs even samples into real and odd samples into imag as a 256-point complex sequence,
 * and fftRun transforms that with a bit-reversed copy and radix-2 butterflies. peakBin then
 * unpacks the result into bins 0 to 255 of the 512-sample real spectrum before taking magnitudes.
 * The bit-reversal table is built on the first fftRun and reused afterwards. All working arrays
 * are fields, so one instance must not run two transforms at the same time.
 */
package com.belrenor.scope;

public class FftProcessor {

    private double[] real = new double[256];
    private double[] imag = new double[256];
    private double[] transformReal = new double[256];
    private double[] transformImag = new double[256];
    private int fftSize = 256;
    private int[][] bitReverseTable;
    private boolean tableReady;
    private boolean inverse;

    public FftProcessor() {
        bitReverseTable = new int[8][256];
        tableReady = false;
        inverse = false;
    }

    /**
     * Returns the position of the lowest set bit, which equals log2 only for powers of two: for
     * 256 it returns 8.
     */
    int log2(int value) {
        int bits = 0;
        while ((value & 1 << bits) <= 0) {
            ++bits;
        }
        return bits;
    }

    /**
     * Returns the index of the strongest bin from 1 to 255. Bin 0 is skipped and ties go to the
     * higher index, so the result is at least 1. Source 0 reads and writes ScopeView arrays; any
     * other source uses the activity buffers and its spectrum.
     */
    public int peakBin(int channel, int source) {
        // angle is one bin step of a 512-point real transform. cosMinusOne is -2·sin²(angle/2),
        // which equals cos(angle) - 1, and the rotation recurrence below uses it.
        double angle = (Math.PI) / fftSize;
        double halfSin = Math.sin(0.5 * angle);
        double cosMinusOne = -2.0 * halfSin * halfSin;
        double sinAngle = (float) Math.sin(angle);
        double cosTerm = 1.0 + cosMinusOne;
        // Reads 512 samples, indices 0 to 511: the even ones become real parts and the odd ones
        // imaginary parts.
        for (int k = 0; k < fftSize; ++k) {
            if (source == 0) {
                if (channel == 1) {
                    real[k] = ScopeView.ch1Samples[2 * k];
                    imag[k] = ScopeView.ch1Samples[2 * k + 1];
                } else {
                    real[k] = ScopeView.ch2Samples[2 * k];
                    imag[k] = ScopeView.ch2Samples[2 * k + 1];
                }
            } else if (channel == 1) {
                real[k] = BelreNorMainActivity.bufferCh1[2 * k];
                imag[k] = BelreNorMainActivity.bufferCh1[2 * k + 1];
            } else {
                real[k] = BelreNorMainActivity.bufferCh2[2 * k];
                imag[k] = BelreNorMainActivity.bufferCh2[2 * k + 1];
            }
        }
        fftRun();

        double sinTerm = sinAngle;
        // Each pass combines bin i with its mirror 256 - i to separate the transforms of the even
        // and odd halves. It leaves bins i and 256 - i of the real spectrum. i runs from 1 to 127,
        // so index 128 is left as fftRun wrote it.
        for (int i = 1; i < fftSize / 2; ++i) {
            int mirror = fftSize - i;
            double sumRe = 0.5 * (transformReal[i] + transformReal[mirror]);
            double diffIm = 0.5 * (transformImag[i] - transformImag[mirror]);
            double sumIm = 0.5 * (transformImag[i] + transformImag[mirror]);
            double diffRe = -0.5 * (transformReal[i] - transformReal[mirror]);
            transformReal[i] = sumRe + cosTerm * sumIm - sinTerm * diffRe;
            transformImag[i] = diffIm + cosTerm * diffRe + sinTerm * sumIm;
            transformReal[mirror] = sumRe - cosTerm * sumIm + sinTerm * diffRe;
            transformImag[mirror] = -diffIm + cosTerm * diffRe + sinTerm * sumIm;

            // Rotates (cosTerm, sinTerm) by angle through an increment recurrence. They start at
            // cos(angle) and sin(angle), so pass i uses i·π/256 without calling sin or cos inside
            // the loop.
            double nextCos = cosTerm * cosMinusOne - sinTerm * sinAngle + cosTerm;
            sinTerm += cosTerm * sinAngle + sinTerm * cosMinusOne;
            cosTerm = nextCos;
        }
        // Index 0 packs the DC term into transformReal[0] and the Nyquist term into
        // transformImag[0]. The magnitude loop below starts at 1, so neither value is read.
        double dcReal = transformReal[0];
        transformReal[0] = transformImag[0] + dcReal;
        transformImag[0] = dcReal - transformImag[0];

        // Each magnitude is truncated to int and stored before it is compared. Bins that differ
        // only in their fraction therefore tie, and the later one wins.
        double peakMag = 0.0;
        int peakIndex = 0;
        for (int i = 1; i < fftSize; ++i)
            if (source == 0) {
                if (channel == 1) {
                    ScopeView.spectrum1[i] = (int) Math.sqrt(transformReal[i] * transformReal[i] + transformImag[i] * transformImag[i]);
                    if (ScopeView.spectrum1[i] >= peakMag) {
                        peakMag = ScopeView.spectrum1[i];
                        peakIndex = i;
                    }
                } else {
                    ScopeView.spectrum2[i] = (int) Math.sqrt(transformReal[i] * transformReal[i] + transformImag[i] * transformImag[i]);
                    if (ScopeView.spectrum2[i] >= peakMag) {
                        peakMag = ScopeView.spectrum2[i];
                        peakIndex = i;
                    }
                }
            } else {
                BelreNorMainActivity.spectrum[i] = (int) Math.sqrt(transformReal[i] * transformReal[i] + transformImag[i] * transformImag[i]);
                if (BelreNorMainActivity.spectrum[i] >= peakMag) {
                    peakMag = BelreNorMainActivity.spectrum[i];
                    peakIndex = i;
                }
            }
        return peakIndex;
    }

    /**
     * Runs a radix-2 decimation-in-time transform from real/imag into transformReal/transformImag.
     * It copies the input in bit-reversed order and then runs log2(256) = 8 butterfly levels in
     * place.
     */
    void fftRun() {
        double angleFactor = 2 * Math.PI;
        if (!tableReady) {
            initBitReverseTable();
        }
        if (inverse) {
            angleFactor = -2 * Math.PI;
        }
        int bitCount = log2(fftSize);
        for (int i1 = 0; i1 < fftSize; ++i1) {
            int i2 = bitReverseIndex(i1, bitCount);
            transformReal[i2] = real[i1];
            transformImag[i2] = imag[i1];
        }
        // halfLen is the distance between butterfly partners and level is the block size: 1 and 2,
        // then 2 and 4, up to 128 and 256.
        int halfLen = 1;
        for (int level = 2; level <= fftSize; level <<= 1) {
            double theta = angleFactor / level;
            double sinDouble = Math.sin(-2.0 * theta);
            double sinSingle = Math.sin(-theta);
            double cosDouble = Math.cos(-2.0 * theta);
            double cosSingle = Math.cos(-theta);
            double coeff = 2.0 * cosSingle;

            for (int blockStart = 0; blockStart < fftSize; blockStart += level) {
                int idx = blockStart;
                double sinN2 = sinDouble, sinN1 = sinSingle;
                double cosN2 = cosDouble, cosN1 = cosSingle;
                // Twiddles follow the recurrence c(n+1) = 2cosθ·c(n) - c(n-1), seeded with the
                // angles -2θ and -θ. The first butterfly of each block therefore uses angle 0, the
                // next θ, and so on.
                for (int j = 0; j < halfLen; ++j) {
                    double twiddleCos = cosN1;
                    double twiddleSin = sinN1;
                    cosN1 = coeff * cosN1 - cosN2;
                    sinN1 = coeff * sinN1 - sinN2;
                    cosN2 = twiddleCos;
                    sinN2 = twiddleSin;
                    int lower = idx + halfLen;
                    // cx and cy hold the twiddled lower value. They are computed before either
                    // slot is overwritten, so both outputs use the old top and lower values.
                    double cx = transformReal[lower] * cosN1 - transformImag[lower] * sinN1;
                    double cy = transformImag[lower] * cosN1 + transformReal[lower] * sinN1;
                    transformReal[lower] = transformReal[idx] - cx;
                    transformImag[lower] = transformImag[idx] - cy;
                    transformReal[idx] += cx;
                    transformImag[idx] += cy;
                    ++idx;
                }
            }
            halfLen = level;
        }
    }

    /**
     * Reverses the low bitCount bits. For example, reverseBits(1, 3) shifts in 1, 0, 0 and returns
     * 4, which is binary 001 becoming 100.
     */
    int reverseBits(int value, int bitCount) {
        int reversed = 0;
        for (int i = 0; i < bitCount; ++i) {
            reversed = reversed << 1 | value & 1;
            value >>= 1;
        }
        return reversed;
    }

    /**
     * Row bits - 1 holds the reversals of 0 to 2^bits - 1. Rows cover 1 to 8 bits, sizes 2 to 256,
     * which fit the 256 columns.
     */
    void initBitReverseTable() {
        int size = 2;
        for (int bits = 1; bits <= 8; ++bits) {
            for (int i = 0; i < size; ++i) {
                bitReverseTable[bits - 1][i] = reverseBits(i, bits);
            }
            size <<= 1;
        }
        tableReady = true;
    }

    /**
     * Uses the table for sizes up to 8 bits and computes the reversal directly for larger sizes.
     */
    int bitReverseIndex(int index, int bitCount) {
        if (bitCount <= 8) {
            return bitReverseTable[bitCount - 1][index];
        }
        return reverseBits(index, bitCount);
    }
}
