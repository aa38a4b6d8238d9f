/*
 * Parses one comma-separated dumpsys memory line into a memory-usage protobuf, with per-category
 * sums converted by MathUtil.toMiB. A single StringTokenizer is read left to right while count
 * tracks the token position. Fixed positions give the total and the private dirty and clean
 * figures. After position javaInd, tokens are matched against known row labels and their following
 * values are added to running sums. Unsupported levels return null, and bad numbers or a line that
 * ends early raise NumberFormatException or NoSuchElementException.
 */
package com.lorvedex.metricscollector.utils;

import com.lorvedex.metricscollector.protobuf.AndroidMemUsagePBMessage;

import java.util.StringTokenizer;

/**
 * Class that extracts the memory usage from comma separated
 * dumpsys memory output
 */
public class ParseDumpSysMem {
    /**
     * UNKNOWN marks a token that starts no row to read; PRIVATE_CLEAN and PRIVATE_DIRTY are
     * assigned by position, the rest by label.
     */
    enum MemoryType {UNKNOWN, PRIVATE_CLEAN, PRIVATE_DIRTY, ART, STACK, GRAPHICS, CODE, OTHERS}

    public static AndroidMemUsagePBMessage.AndroidMemUsageMessage parse(final String output) {
        // Derived from the monotonic System.nanoTime, so it is not wall-clock time and only
        // compares with other nanoTime-based stamps.
        final long timeStamp = System.nanoTime() / 1000000;
        StringTokenizer st = new StringTokenizer(output, ",");
        // The first token selects the layout: level 4 starts label matching at position 47 and
        // steps count by 8 per label row, level 3 uses 39 and 6, and any other level returns null.
        int dumpLvl = Integer.parseInt(st.nextToken());
        int javaInd = -1;
        int memType = -1;

        switch (dumpLvl) {
        case 4:
            javaInd = 47;
            memType = 8;
            break;
        case 3:
            javaInd = 39;
            memType = 6;
            break;
        default:
            return null;
        }

        int count = 0;
        int total = 0;
        int javaHeap = 0;
        int nativeHeap = 0;
        int stack = 0;
        int graphics = 0;
        int code = 0;
        int privateOther = 0;
        while (st.hasMoreElements()) {
            final String tmp = st.nextToken();
            ++count;
            // The total at position 18 is kept so the unattributed system figure can be derived at
            // the end.
            if (count == 18) {
                total = Integer.parseInt(tmp);
                }

            MemoryType currentType;
            if (count >= javaInd) {
                if ((tmp.equals("Dalvik Other")) || (tmp.equals("Ashmem")) || (tmp.equals("Cursor")) || (tmp.equals("Other dev"))
                        || (tmp.equals("Other mmap")) || (tmp.equals("Other mtrack")) || (tmp.equals("Unknown"))) {
                    currentType = MemoryType.OTHERS;
                } else if (tmp.equals("Stack")) {
                    currentType = MemoryType.STACK;
                } else if (tmp.equals(".art mmap")) {
                    currentType = MemoryType.ART;
                } else if (tmp.equals("Gfx dev") || (tmp.equals("EGL mtrack")) || (tmp.equals("GL mtrack"))) {
                    currentType = MemoryType.GRAPHICS;
                } else if ((tmp.equals(".so mmap")) || (tmp.equals(".jar mmap")) || (tmp.equals(".apk mmap"))
                        || (tmp.equals(".ttf mmap")) || (tmp.equals(".dex mmap")) || (tmp.equals(".oat mmap"))) {
                    currentType = MemoryType.CODE;
                } else {
                    currentType = MemoryType.UNKNOWN;
                }

            } else {
                currentType = MemoryType.UNKNOWN;
            }
            // These position checks run after label matching and override it, so positions 30 and
            // 34 are read even though they come before javaInd. After position 30 takes three more
            // tokens, count is 33, so the next token is exactly position 34.
            if ((count == 34)) {
                currentType = MemoryType.PRIVATE_CLEAN;
            } else if (count == 30) {
                currentType = MemoryType.PRIVATE_DIRTY;
            }

            // Both clean values count as privateOther. Two more tokens are skipped, and count
            // advances by 4 to match the four tokens taken.
            if (currentType == MemoryType.PRIVATE_CLEAN) {
               int nativeClean = Integer.parseInt(st.nextToken());
               int javaClean = Integer.parseInt(st.nextToken());
               privateOther += nativeClean + javaClean;
               st.nextToken();
               st.nextToken();
               count = count+4;
            } else if (currentType == MemoryType.PRIVATE_DIRTY) {
                // The first dirty value goes to the native heap and the second to the java heap.
                // One more token is skipped, so count advances by 3.
                int nativeDirty = Integer.parseInt(st.nextToken());
                int javaDirty = Integer.parseInt(st.nextToken());
                nativeHeap += nativeDirty;
                javaHeap += javaDirty;
                st.nextToken();
                count = count + 3;
            } else if (currentType != MemoryType.UNKNOWN) {
                // skip the four leading columns of the row
                st.nextToken();
                st.nextToken();
                st.nextToken();
                st.nextToken();

                // Each label row contributes the two values after the skipped columns. STACK
                // splits them: the first goes to stack and the second to privateOther.
                switch (currentType) {
                case OTHERS:
                    int p1 = Integer.parseInt(st.nextToken());
                    int p2 = Integer.parseInt(st.nextToken());
                    privateOther += p1 + p2;
                    break;
                case STACK:
                    int stackTmp = Integer.parseInt(st.nextToken());
                    int stackTmp2 = Integer.parseInt(st.nextToken());
                    stack += stackTmp;
                    privateOther += stackTmp2;
                    break;
                case ART:
                    int java1 = Integer.parseInt(st.nextToken());
                    int java2 = Integer.parseInt(st.nextToken());
                    javaHeap += java1 + java2;
                    break;
                case GRAPHICS:
                    int graphics1 = Integer.parseInt(st.nextToken());
                    int graphics2 = Integer.parseInt(st.nextToken());
                    graphics += graphics1 + graphics2;
                    break;
                case CODE:
                    int code1 = Integer.parseInt(st.nextToken());
                    int code2 = Integer.parseInt(st.nextToken());
                    code += code1 + code2;
                    break;
                default:
                    break;
                }
                // For level 3 the six tokens taken match the step of 6. For level 4 count moves 8
                // while six were taken, and the row's remaining values are read on later passes as
                // unmatched tokens.
                count = count + memType;
            }
        }

        AndroidMemUsagePBMessage.AndroidMemUsageMessage.Builder metricsBuilder = AndroidMemUsagePBMessage.AndroidMemUsageMessage.newBuilder();
        long totalMem = 0;

        // Sums are formed in the original units before conversion, and system is total minus
        // attributed, each truncated separately; e.g. total 250,000 and attributed 200,000 give
        // system 50,000/1024 = 48.
        totalMem = javaHeap + nativeHeap + code + stack + graphics + privateOther;
        metricsBuilder.setJava(MathUtil.toMiB(javaHeap));
        metricsBuilder.setNative(MathUtil.toMiB(nativeHeap));
        metricsBuilder.setStack(MathUtil.toMiB(stack));
        metricsBuilder.setGraphics(MathUtil.toMiB(graphics));
        metricsBuilder.setCode(MathUtil.toMiB(code));
        metricsBuilder.setPrivateOther(MathUtil.toMiB(privateOther));
        metricsBuilder.setTotal(MathUtil.toMiB(totalMem));
        metricsBuilder.setSystem(MathUtil.toMiB(total - totalMem)); //system
        metricsBuilder.setTimeStamp(timeStamp);

        return metricsBuilder.build();
    }
}
