/*
 * Maps each calibration or configuration file the DSP code uses to its file name; DSPActivity
 * passes getName() to the parser. Each constant is a single shared object, so setName affects
 * every user.
 */
package rallaro.spectrometerdsp;

public enum DSPFileNameEnum{
    C2X("c2x.cal"),CORR("corr.cal"),OPTICAL_LPF1("opticallpf1.in"),OPTICAL_LPF2("opticallpf2.in"),PARAM_CONF("param.conf"),WL_CORR("wl_corr.cal"),WAVE_LENGTH_CORR("wavelength_corr.cal"),SAC_Envelopes("sac_envelopes.txt"),SELF_APODIZATION_ENVELOPE("Self_Apodization_Envelope.cal");
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    DSPFileNameEnum(String name){
        this.name = name;
    };
}
