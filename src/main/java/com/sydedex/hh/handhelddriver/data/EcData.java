/*
 * Decodes big-endian EC measurement records from a device byte payload and renders them as text.
 * Each record is 72 bytes: three 4-byte ints (two references, then a temperature in tenths of a
 * degree) followed by 15 probe ints. parseEcData is the one decoder used both by the single-record
 * constructor and by parseEcDataList, which reads records back to back until the buffer is empty.
 * Probe values outside the accepted range are stored as -1. The two toLogString methods turn
 * records into comma-separated name/value lines, and the static one tags each line with a 1-based
 * scan number.
 */
package com.sydedex.hh.handhelddriver.data;

import com.sydedex.hh.utils.ArrayUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EcData {

    /**
     * Inclusive bounds for a valid probe reading: parseEcData replaces anything below 100 or above
     * 550000 with -1, so 99 becomes -1 while 100 and 550000 are kept.
     */
    public static final int EC_PROBE_MIN_VALUE = 100;
    public static final int EC_PROBE_MAX_VALUE = 550000;

    //1st ref Dirty
    int ref1d;
    //1st ref Clean
    int ref1h;

    //External Temperature
    float temperature;

    //Ec Probe List
    List<Integer> probeList;

    public EcData() {
        probeList = new ArrayList<>();
    }

    /**
     * Reads exactly one record from the start of eval. Bytes past the first 72 are ignored, and
     * fewer than 72 make readInt throw an EOFException. probeList starts null here and is created
     * by the first addProbe call.
     */
    public EcData(byte[] eval) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(eval));
        parseEcData(this, dis);
        dis.close();
    }

    /**
     * Consumes 72 bytes from dis in a fixed order, so it can be called repeatedly on one stream to
     * walk consecutive records.
     */
    private static void parseEcData(EcData ecData, DataInputStream dis) throws IOException{
        ecData.setRef1d(dis.readInt());
        ecData.setRef1h(dis.readInt());
        // The value is in tenths of a degree: 253 becomes 25.3.
        ecData.setTemperature(dis.readInt() / 10f);

        for (int i = 0; i < 15; i++) {
            //fill ec field

            int value = dis.readInt();
            if(value < EC_PROBE_MIN_VALUE || value > EC_PROBE_MAX_VALUE)
                value = -1;
            ecData.addProbe(value);
        }
    }

    /**
     * A payload whose length is not a multiple of 72 throws an EOFException on the final partial
     * record, and the records parsed before it are lost along with the list. An empty array
     * returns an empty list.
     */
    public static List<EcData> parseEcDataList(byte[] eval) throws IOException{
        List<EcData> ecDataList = new ArrayList<>();
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(eval));

        while (dis.available() > 0) {
            EcData ecData = new EcData();
            parseEcData(ecData, dis);
            ecDataList.add(ecData);
        }

        return ecDataList;
    }

    //Getter and Setters //

    public void addProbe(int value){
        if(probeList == null)
            probeList = new ArrayList<>();

        probeList.add(value);
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public int getRef1d() {
        return ref1d;
    }

    public void setRef1d(int ref1d) {
        this.ref1d = ref1d;
    }

    public int getRef1h() {
        return ref1h;
    }

    public void setRef1h(int ref1h) {
        this.ref1h = ref1h;
    }

    public List<Integer> getProbeList(){
        return probeList;
    }

    @Override
    public String toString(){
        return String.format("out_temp: %f, ref_1d: %d,  ref_1h: %d, Probes: %s",
                temperature, ref1d, ref1h, probeList != null ? ArrayUtil.arrayToString(probeList.toArray(), 0, probeList.size()) : "");
    }

    /**
     * Every line of a record carries that record's position in the list, so with two records the
     * lines of the first end in 1 and those of the second end in 2.
     */
    public static String toLogString(List<EcData> ecDataList) {
        StringBuilder sb = new StringBuilder();

        int scanNr = 1;
        for(EcData ecData : ecDataList) {
            sb.append(String.format("Out_temp_1,%f,%d\nref_1d,%d,%d\nref_1h,%d,%d\n",
                    ecData.temperature,
                    scanNr,
                    ecData.ref1d,
                    scanNr,
                    ecData.ref1h,
                    scanNr));

            int ecIndex = 0;
            String[] ecIndexCode = new String[] { "12", "23", "34", "45", "56", "61", "13", "35", "51", "24", "46", "62", "14", "25", "36"};
            for(int ecValue : ecData.probeList) {
                // Probes are labelled by position from ecIndexCode. A 16th or later probe, which
                // only addProbe can add, is written without the EC label.
                if(ecIndex < ecIndexCode.length) {
                    sb.append("EC");
                    sb.append(ecIndexCode[ecIndex]);
                    sb.append(",");
                    ecIndex++;
                }
                sb.append(ecValue);
                sb.append(",");
                sb.append(scanNr);
                sb.append("\n");
            }
            scanNr++;
        }

        return sb.toString();
    }

    /**
     * Uses the same layout as the static version but without scan numbers, and the header lines
     * have a space after the comma.
     */
    public String toLogString(){
        StringBuilder sb = new StringBuilder();

        String line = "Out_temp_1, %f\nref_1d, %d\nref_1h, %d\n";
        sb.append(String.format(line, temperature, ref1d, ref1h));

        int ecIndex = 0;
        String[] ecIndexCode = new String[] { "12", "23", "34", "45", "56", "61", "13", "35", "51", "24", "46", "62", "14", "25", "36"};
        for(int ecValue : probeList) {
            if(ecIndex < ecIndexCode.length) {
                sb.append("EC");
                sb.append(ecIndexCode[ecIndex]);
                sb.append(",");
                ecIndex++;
            }
            sb.append(ecValue);
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Builds two sample records in memory. Temperature is set directly in degrees, so it skips the
     * divide-by-ten step that parsing applies.
     */
    public static List<EcData> getTestEcDataList(){
        EcData uda1 = new EcData();

        uda1.setTemperature(66);

        uda1.setRef1d(10000);
        uda1.setRef1h(24935);
        //UDA1 Ec Crossbar Value
        int[] uda1ec = new int[]{11470, 12948, 5058, 3882, 16804, 16913, 6667, 6280, 5474, 10809, 16014, 23861, 4643, 11749, 18613};
        for(int ecValue : uda1ec){
            uda1.addProbe(ecValue);
        }

        EcData uda2 = new EcData();

        uda2.setTemperature(66);

        uda2.setRef1d(10000);
        uda2.setRef1h(24801);

        //UDA2 Ec Crossbar Value
        int[] uda2ec = new int[]{11539, 12989, 5051, 3855, 14979, 14660, 6622, 6238, 5375, 11187, 14668, 22895, 4638, 11489, 17365};
        for(int ecValue : uda2ec){
            uda2.addProbe(ecValue);
        }

        List<EcData> ecList = new ArrayList<>();
        ecList.add(uda1);
        ecList.add(uda2);

        return ecList;
    }
}
