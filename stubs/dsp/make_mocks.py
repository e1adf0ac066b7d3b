#!/usr/bin/env python3
"""Makes the mock interferograms in src/main/res/raw that the DSP stand-in (spectrometerDSP.c) reads.

Each is what an ideal Michelson interferometer records for a spectrum S: 512 samples at optical path
differences (n - 256) * 550 nm, I(x) = sum over wavenumbers s of S(1/s) * (1 + cos(2 pi s x)) / 2,
scaled so the background peaks at 60000 counts and rounded to integers.
S is a smooth lamp spectrum (1150-2750 nm) times 10^-absorbance:
  background: the lamp; correction: the lamp at 90 %;
  standard: HardBobValidator's built-in average standard absorbance;
  sample1..5: a soil-like absorbance (sloped baseline, water bands at 1415 and 1915 nm, clay and
  organic bands at 2205 and 2340 nm), a little different in each.
Run from the repository root: python3 stubs/dsp/make_mocks.py
"""
import math
import re

N, STEP = 512, 550.0
RAW = 'src/main/res/raw/'

src = open('src/main/java/com/sydedex/hh/handhelddriver/HardBobValidator.java').read()
std = [float(a) for a in re.search(r'double\[\] absorbance = new double\[\]\{([^}]*)\}', src).group(1).split(',')]


def standard(wl):
    i = min(max((wl - 1300) / 5, 0), len(std) - 1.000001)
    return std[int(i)] + (i - int(i)) * (std[int(i) + 1] - std[int(i)])


def gauss(wl, centre, width):
    return math.exp(-0.5 * ((wl - centre) / width) ** 2)


def soil(k):
    return lambda wl: (0.38 + 0.02 * k + (0.12 + 0.01 * k) * (wl - 1300) / 1250 + (0.07 + 0.005 * k) * gauss(wl, 1415, 20)
                       + (0.20 + 0.015 * k) * gauss(wl, 1915, 30) + 0.05 * gauss(wl, 2205, 18) + 0.03 * gauss(wl, 2340, 25))


def lamp(wl):
    ramp = lambda d: math.sin(min(max(d / 150, 0), 1) * math.pi / 2) ** 2
    return math.exp(-((wl - 1900) / 700) ** 2) * ramp(wl - 1150) * ramp(2750 - wl)


wavenumbers = [1 / 2750 + (1 / 1150 - 1 / 2750) * (j + 0.5) / 2000 for j in range(2000)]


def interferogram(absorbance, level=1.0):
    s = [level * lamp(1 / w) * 10 ** -absorbance(1 / w) for w in wavenumbers]
    return [sum(a * (1 + math.cos(2 * math.pi * w * (n - N // 2) * STEP)) / 2 for a, w in zip(s, wavenumbers))
            for n in range(N)]


scale = 60000 / max(interferogram(lambda wl: 0))
mocks = {'mock_background': (lambda wl: 0, 1.0), 'mock_correction': (lambda wl: 0, 0.9),
         'mock_standard': (standard, 1.0)}
for k in range(1, 6):
    mocks['mock_sample%d' % k] = (soil(k), 1.0)
for name, (absorbance, level) in mocks.items():
    with open(RAW + name + '.txt', 'w') as f:
        f.write(''.join('%d\n' % round(v * scale) for v in interferogram(absorbance, level)))
