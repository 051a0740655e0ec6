package com.talvalix.planarinfinity;

class RandomColors {

    // fractional part of a scaled sine: a repeatable pseudo-random number in [0, 1)
    static double seededRandom(int seed) {
        // The same seed always gives the same value, so colours stay stable across redraws.
        double p = Math.sin(seed) * 10000;
        return (p - Math.floor(p));
    }

    static int pseudoRandomColor(int breadcrumb) {
        // Scaling to 200 keeps each channel below 200, so colours never approach white.
        int r = (int) (seededRandom(breadcrumb+1) * 200);
        int g = (int) (seededRandom(breadcrumb+2) * 200);
        int b = (int) (seededRandom(breadcrumb+3) * 200);
        return 0xFF000000 | (r << 16) | (g << 8) | (b);
    }
}
