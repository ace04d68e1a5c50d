/*
 * Matches a recorded IR signal, given as alternating mark and space durations that start with a
 * mark, against protocol definitions, and decodes the fields that a definition's format names.
 * findProtocol runs checkDefinition on every template from SetupDataManager and returns the
 * matching one with the highest priority. applyDefinition clears params, checks one definition
 * and, on success, folds params into dataBits, startBits, footerBits and protocolString.
 * checkDefinition takes one of two paths: a per-tick level comparison for biphase-style bits, or a
 * duration comparison within a tolerance. setTimings must be called before any matching, and
 * subclasses supply getFrequency.
 */
package ch.cec.ircontrol.signal;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.setup.SetupDataManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract class that hosts code from the protocol matching task.
 */
public abstract class IrProtocolMatcher {

    /**
     * the current timings.
     */
    private int[] timings;

    /**
     * decoded data bits from the protocol
     */
    protected int dataBits;
    /**
     * decoded start bits from the protocol
     */
    protected int startBits;

    /**
     * decoded footer bits from the protocol
     */
    protected int footerBits;

    /**
     * key=value pairs of the decoded parameters other than data, start and footer
     */
    private String protocolString;

    /**
     * This field holds matched and decoded protocol parts.
     */
    protected HashMap<String,Integer> params = new HashMap<>();

    /**
     * Device and code names appear only in the log messages written by findProtocol.
     */
    private String deviceName;
    private String codeName;

    public IrProtocolMatcher (String deviceName,String codeName) {

        this.deviceName=deviceName;
        this.codeName=codeName;

    }


    /**
     * Matches a header or trailer pattern against the level array, starting at offset. Each
     * entry's sign picks the level (positive is high, negative is low) and its magnitude is a
     * count of ticks. Returns the number of levels consumed, or -1 on a mismatch. An empty pattern
     * returns 0, and the callers treat that as a failure too.
     */
    private int matchRun(int [] pattern, Boolean [] levels, int offset)
    {
        int pos = offset;
        for (int c : pattern)
        {
            // Entries longer than ten ticks are matched loosely, because a long header mark or gap
            // rounds to a less exact tick count than a short one.
            if (Math.abs(c) >10)
            {
                int k=0;
                // Counts the run of levels that match the entry's sign, stopping at the end of the
                // array, so this loose branch never reads past the levels.
                while (pos+k<levels.length && ((c>0 && levels[pos+k]) || (c<0 && !levels[pos+k])))
                {
                    k++;
                }
                // Rejects only when the run length is off by more than 70% of the expected length.
                // With c=16, a run of k=9 gives |16-9|*100/16 = 43 and is accepted, while k=4
                // gives 75 and is rejected. A run that is too long also counts, so k=40 gives 150
                // and is rejected.
                if (Math.abs(Math.abs(c) - k) * 100 / Math.abs(c) >70)
                {
                    return -1;
                }
                else
                {
                    pos+=k;
                }

            }
            else
            {

                // Short entries must match tick for tick. This loop indexes levels without a bound
                // check, so a pattern that runs past the end throws
                // ArrayIndexOutOfBoundsException, which findProtocol catches and records as result
                // -1.
                for (int k = 0; k < Math.abs(c); k++)
                {
                    if ( !((levels[pos+k] && c>0) || (!levels[pos+k] && c<0)) )
                    {
                        return -1;
                    }
                }
                pos+=Math.abs(c);
            }

        }
        return pos-offset;
    }




    /**
     * Tells literal numbers apart from field names in format tokens. "-5" and "12" count as
     * numeric, while "D", "~S" and "" do not.
     */
    private boolean isNumeric(String s)
    {
        boolean result;
        try
        {
            Integer.parseInt(s);
            result=true;
        }
        catch (Exception ex)
        {
            result=false;
        }
        return result;
    }


    /**
     * resultCode=0=this is a match
     * other number = something is wrong
     */
    private int checkDefinition(final ProtocolDefinition prot)
    {
        // The tick is truncated to an int; the duration path multiplies definition entries by it
        // to get microsecond-scale durations.
        int tick=(int)prot.getTick();
        // Bit definitions are signed tick counts, such as "1,-3". Both paths read entries 0 and 1
        // of each, so a definition needs at least two entries per bit.
        int [] zeroBit = parseTimings(prot.getZeroBit());
        int [] oneBit = parseTimings(prot.getOneBit());
        // Format tokens are: "*" for the header, ";*" for the header again after a repeat,
        // "name:bits" or "name:bits:shift" for a field, "_" for the trailer, "_;*" for the trailer
        // followed by the repeat header, a plain number for a gap, and tokens starting with "^" or
        // "(" for skipped spans.
        String [] format = prot.getFormat().split("[,]");

        // The level path is chosen when a zero's second half and a one's first half have the same
        // level. Zero "1,-1" with one "-1,1" gives -1 and -1, so it takes the level path. Zero
        // "1,-1" with one "1,-3" gives -1 and 1, so it takes the duration path.
        if ( (zeroBit[1]>0 && oneBit[0]>0) ||  (zeroBit[1]<0 && oneBit[0]<0) )
        {
            // Turns the durations into one Boolean per tick, so bits can be compared level by
            // level.
            Boolean [] levels = expandTimings(prot,this.timings);
            if (levels==null)
            {
                return 9;
            }
            // pos indexes levels, not durations. expandHeader and expandReversal become true after
            // the first header and trailer, so later "*" and "_" tokens use the repeat forms.
            int pos=0;
            boolean expandHeader=false;
            boolean expandReversal=false;
            for (int i=0;i<format.length;i++)
            {
                String pat = format[i];
                // ";*" restarts a frame, so the full header is expected again instead of the
                // repeat header.
                if (pat.equals(";*"))
                {
                    expandHeader=false;
                    pat="*";
                }

                if (pat.equals("*"))
                {
                    if (expandHeader==false)
                    {
                        // The first header is matched loosely through matchRun, and a failure
                        // returns code 1.
                        int [] mark = parseTimings(prot.getHeader());
                        int  matchC = matchRun(mark, levels, pos);
                        if (matchC<=0)
                        {
                            return 1;
                        }
                        else
                        {
                            pos +=matchC;
                        }
                    }
                    else
                    {
                        // The repeat header must match exactly, tick for tick, and any mismatch
                        // returns code 2.
                        int [] xmark = parseTimings(prot.getRepeatHeader());
                        for (int xtm : xmark)
                        {
                            boolean fail=false;
                            for (int k = 0; k < Math.abs(xtm); k++)
                            {
                                if ( !((levels[pos+k] && xtm>0) || (!levels[pos+k] && xtm<0)) )
                                {
                                    fail=true;
                                    break;
                                }
                            }

                            if (fail)
                            {
                                return 2;
                            }
                            else
                            {
                                pos+=Math.abs(xtm);
                            }
                        }
                    }
                    expandHeader=true;
                } // is header

                // Splits a field token into the name or literal value, the bit count and an
                // optional shift.
                if (pat.indexOf(':')>=0)
                {
                    String [] p = pat.split("[:]");
                    boolean bits[] = new boolean[Integer.parseInt(p[1])];
                    for (int k = 0; k < Integer.parseInt(p[1]) * 2; k+=2)
                    {

                        // Each bit spans two levels, and only unit halves (±1) are recognised
                        // here. With zero "1,-1", a high level followed by a low one decodes as 0.
                        // A pair that fits neither bit returns code 3.
                        boolean isZeroHigh = zeroBit[0]==1 && levels[pos] && zeroBit[1]==-1 &&!levels[pos+1];
                        boolean isZeroLow = zeroBit[0]==-1 && !levels[pos] && zeroBit[1]==1 && levels[pos+1];
                        boolean isOneHigh = oneBit[0]==1 && levels[pos] && oneBit[1]==-1 &&!levels[pos+1];
                        boolean isOneLow = oneBit[0]==-1 && !levels[pos] && oneBit[1]==1 && levels[pos+1];
                        if (isZeroHigh || isZeroLow )
                        {
                            bits[k/2]=false;
                        }
                        else
                        {
                            if ( isOneHigh||isOneLow)
                            {
                                bits[k/2]=true;
                            }
                            else
                            {
                                return 3;
                            }
                        }
                        pos+=2;
                    }
                    // When msbFirst, bits[0] lands in the highest position. For bits {1,0,1,1},
                    // MSB-first gives 1011 = 11, while LSB-first gives 1+4+8 = 13.
                    int binaryValue=0;
                    if (prot.isMsbFirst())
                    {
                        for (int cc=0;cc<bits.length;cc++)
                        {

                            binaryValue=binaryValue |( (bits[bits.length-cc-1]? 1 : 0) << cc);
                        }
                    }
                    else
                    {
                        for (int cc=0;cc<bits.length;cc++)
                        {
                            binaryValue=binaryValue | ((bits[cc] ? 1 : 0) << cc);
                        }
                    }
                    // A numeric name is a constant that the signal must carry, and a mismatch
                    // returns code 4.
                    if (isNumeric(p[0])==true)
                    {
                        int cmp = Integer.parseInt(p[0]);
                        if (cmp!=binaryValue)
                        {
                            return 4;
                        }
                    }
                    else
                    {
                        // Named fields are stored in params. With a shift, the value is also
                        // stored, shifted, under the name minus its first character plus "+". For
                        // a one-bit field whose name starts with "~", bit 0 is flipped first. For
                        // example, "~S:1:7" with value 0 stores "~S"=0 and "S+"=128.
                        params.put(p[0],binaryValue);
                        if (p.length==3)
                        {
                            if (p[0].startsWith("~") && p[1].equals("1"))
                            {
                                binaryValue=(binaryValue  ^1);
                            }
                            binaryValue = binaryValue << Integer.parseInt(p[2]);
                            params.put(p[0].substring(1) + "+", binaryValue); 
                        }
                    }

                }// is range

                // The first trailer is matched loosely through matchRun and fails with code 5.
                // Later trailers use the repeat trailer, or the trailer if there is none, matched
                // exactly, and fail with code 6.
                if (pat.equals("_") || pat.equals("_;*") )
                {
                    if (expandReversal==false)
                    {
                        int [] mark = parseTimings(prot.getTrailer());
                        int matchC = matchRun(mark, levels, pos);
                        if (matchC<=0)
                        {
                            return 5;
                        }
                        else
                        {
                            pos +=matchC;
                        }
                    }
                    else
                    {
                        int [] xmark = parseTimings(prot.getRepeatTrailer());
                        if (xmark==null)
                        {
                            xmark=parseTimings(prot.getTrailer());
                        }
                        for (int xtm : xmark)
                        {

                            boolean fail=false;
                            for (int k = 0; k < Math.abs(xtm); k++)
                            {
                                if ( !((levels[pos+k] && xtm>0) || (!levels[pos+k] && xtm<0)) )
                                {
                                    fail=true;
                                    break;
                                }
                            }

                            if (fail)
                            {
                                return 6;
                            }
                            else
                            {
                                pos+=Math.abs(xtm);
                            }
                        }
                    }
                    expandReversal=true;
                } // is reversal
                // After the trailer, "_;*" also requires the repeat header, or the header if there
                // is none, matched exactly, and fails with code 7.
                if (pat.equals("_;*") )
                {
                    int [] xxxmark = parseTimings(prot.getRepeatHeader());
                    if (xxxmark==null)
                    {
                        xxxmark=parseTimings(prot.getHeader());
                    }
                    for (int k : xxxmark)
                    {
                        boolean fail=false;
                        for (int h = 0; h < Math.abs(k); h++)
                        {
                            if ( !((levels[pos+h] && k>0) || (!levels[pos+h] && k<0)) )
                            {
                                fail=true;
                                break;
                            }
                        }
                        if (fail)
                        {
                            return 7;
                        }
                        else
                        {
                            pos+=Math.abs(k);
                        }
                    }
                } // is header
                // In this path a numeric gap only skips its magnitude in levels; it is not
                // compared against anything.
                if (isNumeric(pat)) // is gap
                {
                    int tm = Math.abs(Integer.parseInt(pat));
                    pos+=tm;
                }
                // "^" skips eight levels and "(" skips two, neither of them checked.
                if (pat.startsWith("^"))
                {
                    pos+=8;
                }
                if (pat.startsWith("("))
                {
                    pos+=2;
                }
            } // for pattern
            // Success once every token is consumed; any levels beyond pos are ignored.
            return 0;
        } // if two bit ranges, simply compare levels
        else
        {

            // The tolerance margin, as a percent, grows with how lopsided the bit halves are. The
            // smaller long-to-short ratio of the two bits decides it. Zero "1,-2" (200) with one
            // "1,-5" (500) gives 200, which is not above 200 but is above 110, so the margin is
            // 15.
            int margin=10;

            int quote = (Math.max(Math.abs(zeroBit[0]), Math.abs(zeroBit[1]))  * 100
                            / Math.min(Math.abs(zeroBit[0]), Math.abs(zeroBit[1])));
            int quote2= (Math.max(Math.abs(oneBit[0]), Math.abs(oneBit[1]))  * 100
                            / Math.min(Math.abs(oneBit[0]), Math.abs(oneBit[1])));
            int ratio = Math.min(quote, quote2);
            if (ratio>400)
            {
                margin=33;
            }
            else if (ratio>200)
            {
                margin = 20;
            }
            else if (ratio > 110)
            {
                margin=15;
            }
            // cc indexes durations in timings. The two flags carry across loop passes, so a second
            // frame uses the repeat header and repeat trailer.
            int cc = 0;
            boolean expandHeader = false;
            boolean expandReversal = false;
            // Each pass walks the whole format once. It passes again only when ten or more
            // durations remain unexplained, so a trailing run of repeat frames is checked as well.
            while (cc < this.timings.length)
            {
                for (int i = 0; i < format.length; i++)
                {
                    String pt = format[i];
                    if (pt.equals(";*"))
                    {
                        pt="*";
                        expandHeader=false;
                    }

                    if (pt.equals("*"))
                    {
                        if (!expandHeader)
                        {
                            int [] himark2=parseTimings(prot.getHeader());
                            // An even-length header is checked pair by pair with isCloseSequence
                            // and fails with code 19. An odd-length header is checked entry by
                            // entry with isNear and fails with code 20.
                            if (himark2.length%2==0)
                            {
                                for (int ik=0;ik<himark2.length;ik+=2)
                                {
                                    int [] xxxa= { himark2[ik],himark2[ik+1]};
                                    int [] yyya= {this.timings[cc+ik] , this.timings[cc+ik+1] };
                                    if (!isCloseSequence(tick,xxxa, yyya))
                                    {
                                        return 19;
                                    }
                                }
                            }
                            else if (himark2!=null)
                            {
                                for (int ik=0;ik<himark2.length;ik++)
                                {
                                    if (!isNear(Math.abs(himark2[ik])*tick, this.timings[cc+ik],margin))
                                    {
                                        return 20;
                                    }
                                }
                            }
                            cc+=himark2.length;
                        }
                        else
                        {
                            // A repeat header is compared entry by entry and fails with code 21.
                            // When the definition has none, nothing is consumed.
                            int [] lowmark2=parseTimings(prot.getRepeatHeader());
                            if (lowmark2!=null)
                            {
                                for (int kk=0;kk<lowmark2.length;kk++)
                                {
                                    if (!isNear(Math.abs(lowmark2[kk])*tick, this.timings[cc+kk],margin))
                                    {
                                        return 21;
                                    }
                                }
                                cc+=lowmark2.length;
                            }
                        }
                        expandHeader=true;
                    } // is header
                    if (pt.indexOf(':')>=0)
                    {
                        String [] parts = pt.split("[:]");
                        boolean bits[] = new boolean[Math.abs(Integer.parseInt(parts[1]))];
                        for (int ll=0;ll<Math.abs(Integer.parseInt(parts[1]))*2;ll+=2)
                        {
                            // Each bit reads a mark and a space. When the signal ends on a mark,
                            // the space defaults to one tick.
                            int tm=this.timings[cc];
                            int tm2=0;
                            if (cc+1<this.timings.length)
                            {
                                tm2=this.timings[cc+1];
                            }
                            else
                            {
                                if (tick>0)
                                {
                                    tm2=tick;
                                }
                            }
                            cc+=2;
                            int [] match0 = { tm,tm2};
                            // Zero is tried before one, so a pair close to both decodes as 0.
                            if (isCloseSequence(tick,zeroBit, match0))
                            {
                                bits[ll/2]=false;
                            }
                            else
                            {
                                if (!isCloseSequence(tick,oneBit, match0))
                                {
                                    // When "_" follows and the space does not fit, a mark that
                                    // matches a bit's first half alone is accepted. cc then steps
                                    // back one, so that space is read again as the trailer.
                                    if ( (tm2>0 && i+1<format.length &&  format[i+1].equals("_") && isNear(zeroBit[0]*tick,tm,margin) ) )
                                    {
                                        bits[ll/2]=false;
                                        cc--;
                                    } // acceptable gap
                                    else if ( (tm2>0 && i+1<format.length && format[i+1].equals("_") && isNear(oneBit[0]*tick,tm,margin) ) )
                                    {
                                        bits[ll/2]=true;
                                        cc--;
                                    } // acceptable gap

                                    else
                                    {
                                        // On the final bit of the last token, a space longer than
                                        // one's space is treated as the trailing gap, and zero's
                                        // space is put in its place. With tick 500, zero "1,-1",
                                        // one "1,-3" and the pair {500, 40000}, this tests {500,
                                        // 500}, which matches zero. If neither bit matches, the
                                        // bit keeps its default of false.
                                        if (prot.getTrailingGap()>0.0 && i==format.length-1 && ll==( Integer.parseInt(parts[1])-1 ) *2 &&
                                                        tm2>Math.abs(oneBit[1])*tick)
                                        {
                                            tm2=Math.abs(zeroBit[1])*tick;
                                            int [] match = {tm,tm2};
                                            if (isCloseSequence(tick,zeroBit,match))
                                            {
                                                bits[ll/2]=false;
                                            }
                                            else if (isCloseSequence(tick,oneBit,match))
                                            {
                                                bits[ll/2]=true;
                                            }


                                        } // accept trailling gap
                                        else
                                        {

                                            return 22;
                                        }
                                    } // neither mark nor space


                                } // not space
                                else
                                {
                                    bits[ll/2]=true;
                                }
                            } // else mark

                        } // while range

                        // LSB-first assembly is used only when msbFirst is false and the bit count
                        // is non-negative, so a negative count such as "D:-4" forces MSB order.
                        // For bits {1,1,0,0}, LSB-first gives 3 and MSB-first gives 12.
                        int binaryValue = 0;
                        if (prot.isMsbFirst()==false &&  Integer.parseInt(parts[1])>=0)
                        {
                            for (int dd=0;dd<bits.length;dd++)
                            {
                                int aa = bits[dd]?1:0;
                                binaryValue = binaryValue | (aa<<dd);
                            }
                        }
                        else // invert order
                        {
                            int start = bits.length-1;
                            for (int dd=start;dd>=0;dd--)
                            {
                                int aa = bits[dd]?1:0;
                                binaryValue = binaryValue | (aa<<(start - dd));
                            }
                        }
                        // A literal field must equal the decoded value, otherwise the result is
                        // code 23.
                        if (isNumeric(parts[0]))
                        {
                            int cmp = Integer.parseInt(parts[0]);
                            if (cmp!=binaryValue)
                            {

                                return 23;
                            }
                        }
                        else
                        {
                            // The params handling here mirrors the level path, including the "~"
                            // flip and the "+" key for shifted copies.
                            params.put(parts[0],binaryValue);
                            if (parts.length==3)
                            {
                                if (parts[0].startsWith("~") && parts[1].equals("1"))
                                {
                                    binaryValue=(binaryValue  ^1);
                                }
                                binaryValue = binaryValue << Integer.parseInt(parts[2]);
                                params.put(parts[0].substring(1) + "+",binaryValue);
                            }
                        }

                    }// is range
                    if (pt.equals("_") || pt.equals("_;*") )
                    {
                        // On the first trailer, a single-entry trailer is consumed without being
                        // able to fail, and a longer odd-length one fails with code 24. Either
                        // way, cc advances by the trailer's length.
                        if (!expandReversal)
                        {
                            int [] lowmark2=parseTimings(prot.getTrailer());
                            if (lowmark2.length%2==0)
                            {
                                // paired trailer timings are not checked
                                for (int ik=0;ik<lowmark2.length;ik+=2)
                                {
                                }
                            }
                            else if (lowmark2!=null)
                            {
                                for (int kk=0;kk<lowmark2.length;kk++)
                                {
                                    if (!isNear(Math.abs(lowmark2[kk])*tick, this.timings[cc+kk],margin) && lowmark2.length!=1 && i != format.length)
                                    {
                                        return 24;
                                    }
                                }
                            }
                            cc+=lowmark2.length;
                        }
                        else
                        {
                            // Repeat trailers fall back to the trailer. Odd-length entries are
                            // compared only while at least two durations remain, and a mismatch
                            // returns code 25.
                            int [] xxmark=parseTimings(prot.getRepeatTrailer());
                            if (xxmark==null)
                            {
                                xxmark=parseTimings(prot.getTrailer());
                            }
                            if (xxmark.length%2==0)
                            {
                                for (int ik=0;ik<xxmark.length;ik+=2)
                                {
                                    int [] xxxa= { xxmark[ik],xxmark[ik+1]};
                                    int [] yyya= {this.timings[cc+ik] , this.timings[cc+ik+1] };
                                    isCloseSequence(tick,xxxa, yyya);
                                }
                            }
                            else if (xxmark!=null)
                            {
                                for (int kk=0;kk<xxmark.length && cc+1<this.timings.length;kk++)
                                {
                                    if (!isNear(Math.abs(xxmark[kk])*tick, this.timings[cc+kk],margin) && xxmark.length!=1 && i!=format.length)
                                    {

                                        return 25;
                                    }
                                }
                            }
                            cc+=xxmark.length;
                        }
                        expandReversal=true;
                    } // is reversal
                    if (pt.equals("_;*") )
                    {

                        // "_;*" expects the repeat header, or the header if there is none. Pairs
                        // are compared with isCloseSequence and fail with code 26; single entries
                        // are compared with isNear and fail with code 27.
                        int [] xxxmark = parseTimings(prot.getRepeatHeader());
                        if (xxxmark==null)
                        {
                            xxxmark=parseTimings(prot.getHeader());
                        }
                        if (xxxmark.length%2==0)
                        {
                            for (int ik=0;ik<xxxmark.length;ik+=2)
                            {
                                int [] xxxa= { xxxmark[ik],xxxmark[ik+1]};
                                int [] yyya= {this.timings[cc+ik] , this.timings[cc+ik+1] };
                                if (!isCloseSequence(tick,xxxa, yyya))
                                {
                                    return 26;
                                }
                            }
                        }
                        else if (xxxmark!=null)
                        {
                            for (int kk=0;kk<xxxmark.length;kk++)
                            {
                                if (!isNear(Math.abs(xxxmark[kk])*tick, this.timings[cc+kk],margin))
                                {
                                    return 27;
                                }
                            }
                        }
                        cc+=xxxmark.length;
                    } // is header

                    if (isNumeric(pt)) // is gap
                    {
                        // Unlike the level path, a gap here must be near its magnitude times the
                        // tick, otherwise the result is code 28.
                        int gapper = Integer.parseInt(pt);
                        gapper=Math.abs(gapper);
                        if (!isNear(gapper*tick, this.timings[cc],margin))
                        {
                            return 28;
                        }
                        cc++;
                    }
                    // "^" and "(" each consume one duration unchecked.
                    if (pt.startsWith("^"))
                    {
                        cc++;
                    }
                    if (pt.startsWith("("))
                    {
                        cc++;
                    }
                }
                // Rounding the frame length up to even accounts for a frame that ends on a mark,
                // since the following space completes the pair.
                int evenLength = cc;
                if (evenLength%2==1)
                {
                    evenLength++;
                }

                // The frame is accepted when the signal length is a whole number of frames. With
                // cc=67, evenLength is 68, and a 136-entry signal holds exactly two frames.
                if (evenLength==this.timings.length || (this.timings.length%evenLength==0) )
                {
                    // The frame length is written into the shared definition object, so every
                    // template that findProtocol matches keeps the length found here.
                    prot.setFrameLength(cc);
                    return 0; // frame matches
                }
                else if ( cc==this.timings.length || (this.timings.length%cc==0 ) || (this.timings.length%(cc-1)==0))
                {
                    prot.setFrameLength(cc);
                    return 0;
                }
                else if ( (this.timings.length-cc>0) && (this.timings.length-cc<=4) )
                {
                    prot.setFrameLength(cc);
                    return 0;
                }
                else
                {
                    // Fewer than ten unexplained durations, or an overrun where cc exceeds the
                    // signal length, fail with code 30. Otherwise the loop repeats.
                    if (this.timings.length-cc<10)
                    {
                        return 30;
                    }
                }
            } // while more
            // Code 29 is reached only when timings is empty, because any later exit from the loop
            // has already returned.
            return 29;
        }
    }

    /**
     * Returns null for a null or empty string. Otherwise it parses comma-separated integers with
     * no spaces allowed, so "1, -1" throws NumberFormatException on " -1".
     */
    private int[] parseTimings(final String ss) {
        if(ss == null || ss.length() == 0){
            return null;
        }
        int[] result;
        String [] parts = ss.split("[,]");
        result=new int[parts.length];
        for (int i=0;i<parts.length;i++)
        {
            result[i]=Integer.parseInt(parts[i]);
        }
        return result;
    }


    /**
     * collects the decoded data, start and footer values and the remaining parameters
     */
    protected void collectDecodedValues()
    {
        int data=0;
        int header=0;
        int footer=0;
        String paramString = "";

        // A field and its shifted "+" copy are OR-ed together. For example, S=1 and S+=128 give
        // startBits 129. Names starting with "~" are left out of the string, but their "+" copies
        // still fold in.
        for (String p : params.keySet())
        {
            Integer value = params.get(p);
            if ("D".equals(p) || "D+".equals(p) ){
                data=data | value;

            } else if ("S".equals(p) || "S+".equals(p)) {
                header=header | value;
            } else if ("F".equals(p) || "F+".equals(p) ) {
                footer=footer | value;
            } else if (!p.startsWith("~")) {
                // Other fields are joined as name=value, separated by ";", in HashMap iteration
                // order, which is unspecified.
                if (paramString.length() > 0){
                    paramString += ";";
                }
                paramString += p + "=" + value;
            }
        }

        dataBits=data;
        startBits = header;
        footerBits = footer;
        protocolString = paramString;
    }


    /**
     * Stores the array reference itself. It has to be set before findProtocol, applyDefinition or
     * any getter that reads the timings.
     */
    public void setTimings(int [] active) {
        this.timings=active;
    }

    /**
     * applies a fuzzy factor to compare two timing values
     */
    boolean isNear(int a, int b, int m)
    {
        // A zero measured value never matches, which also avoids dividing into a zero base.
        if (b==0)
        {
            return false;
        }
        // True when |a-b| is under m percent of b. With a=1000, b=1050 and m=10, the difference is
        // 50, under the limit of 105. Above 10000, 1.5 times the margin applies: a=13500 and
        // b=12000 give 1500, which misses 1200 but is under 1800.
        int ga = Math.abs( a - b);
        int margin =  m * b;

        if (ga< (margin)/100)
        {
            return true;
        }
        else if ( (b)>10000 && ga < (margin*1.5)/100.0)
        {
            return true; // tolerate a bit more!
        }
        return false;
    }

    /**
     * Compares a definition pair a, in ticks, with a measured pair b. The totals must agree within
     * 10%, or 15% above 10000, and the longer half in a must not be the shorter half in b. Returns
     * false for anything but two pairs.
     */
    boolean isCloseSequence(int cycle,int []a, int [] b)
    {
        boolean r;
        if (a.length==2 && b.length==2)
        {
            int ga,gb;
            ga=gb=0;
            for (int i=0;i<a.length;i++)
            {
                ga = ga+Math.abs(a[i]);
                gb=gb+b[i];
            } // add up mark and gap timing values
            int gc  = Math.abs( ga*cycle - gb);
            if (gb>10000)
            {
                if (gc > gb  * 15 / 100)
                {
                    r=false;
                    return r;
                }
            }
            else
            {
                if (gc > gb * 10 / 100)
                {
                    r=false;
                    return r;
                } // if >10%
            }

            // Rejects only when the expected half exceeds the measured one by more than 35%. A
            // negative definition entry gives a negative difference, so that half always passes.
            int d1 = ((a[0]*cycle - b[0]) * 100) / b[0];
            if (d1>35)
            {
                r=false;
                return r;
            } // if > 35%
            int d2 = ((a[1]*cycle - b[1]) * 100) / b[1];
            if (d2>35)
            {
                r=false;
                return r;
            } // if > 35%
            // With cycle 560 and a={1,-3}, b={560,1690} passes. b={1690,560} passes the sum and
            // per-half checks but fails here, because the halves are in the wrong order.
            if (Math.abs(a[0])>Math.abs(a[1]))
            {
                if (b[0]<b[1])
                {
                    r=false;
                    return r;
                }
            }
            else if ((Math.abs(a[0])<Math.abs(a[1])))
            {
                if (b[0]>b[1])
                {
                    r=false;
                    return r;
                }
            }
            r=true;
        } // if both good
        else
        {
            r=false;
        }
        return r;
    }

    /**
     * Apply a protocol definition. This will also initialize the decoded
     * start, data and footer fields.
     *
     * @return true if the definition matches the current timings
     */
    public boolean applyDefinition(final ProtocolDefinition prot)
    {
        // Cleared first so that values from an earlier definition cannot leak into the decoded values.
        params.clear();

        // Any exception from checkDefinition propagates, since it is not caught here.
        if (checkDefinition(prot)==0)
        {
            String paramString = "";
            for (String p : params.keySet())
            {
                if (paramString.length() > 0){
                    paramString +=", ";
                }
                paramString += p + ": " + params.get(p);
            }
            // The parameters found are logged before collectDecodedValues reduces them.
            Log.logVerbose("Protocol: " + prot.getName() + " " + paramString, LogCategory.OTHER);
            collectDecodedValues();
            return true;

        }
        return false;
    }

    /**
     * From an array of high times and low times, generated the bit levels
     */
    Boolean [] expandTimings(final ProtocolDefinition prot,final int  [] timings)
    {
        // Converts durations into one level per tick.
        ArrayList<Boolean> foo = new ArrayList<>();
                
        int [] longest = parseTimings(prot.getHeader());
        int [] longestMark = parseTimings(prot.getZeroBit());
        int [] longestSpace = parseTimings(prot.getOneBit());

        // Levels alternate starting high, so timings must begin with a mark.
        boolean level=true; // start with high, 
        for (int c = 0 ; c<timings.length;c++)
        {
            int dur=timings[c];
            // Each duration is rounded to the nearest tick count. With tick 560, a duration of
            // 1690 gives (1690+280)/560 = 3 ticks.
            int elements = ((int)(dur+(prot.getTick()/2.0)))/ (int) prot.getTick();
            for (int el=0;el<elements;el++)
            {
                foo.add(level);
            }
            level = !level;
        }
        // An odd level count is padded with one level of the next state, which keeps marks and
        // spaces paired.
        if (foo.size()%2==1)
        {
            foo.add(level);
        }

        return foo.toArray(new Boolean[foo.size()]);
    }
    
    /**
     * returns the decoded data value
     */
    public int getDataBits()
    {

        // Valid only after applyDefinition has succeeded; before that it holds 0.
        return dataBits;
    }

    /**
     * Gets key = value pairs delimited by char ";"
     */
    public String getProtocolString(){
        // Stays null until the first successful applyDefinition.
        return protocolString;
    }
    
    /**
     * Carrier frequency, used here only to log the signal in Pronto form.
     */
    public abstract int getFrequency();

    /**
     * Valid only after applyDefinition has succeeded.
     */
    public int getFooterBits()
    {
        return footerBits;
    }

    
    public ProtocolDefinition findProtocol()
    {
        // params is not cleared between templates here, so decoded values should come from a later
        // applyDefinition call.
        ArrayList<ProtocolDefinition> matches = new ArrayList<>();

        Log.logVerbose("Analyze IR Code "+this.codeName+" on Device "+this.deviceName, LogCategory.OTHER);

        for (ProtocolDefinition d : SetupDataManager.getInstance().getTemplates())
        {
            int res = -1;
            try
            {
                // A template that throws is logged and keeps result -1, so it can never be chosen.
                res = checkDefinition(d);
            }
            catch (Exception ex)
            {
                Log.logThrowable("Error while matching protocol " + d.getName() , LogCategory.OTHER, ex);
            }
            if (res==0)
            {
                matches.add(d);
            }
            Log.log("Match protocol " +d.getName() + " Result: " + Integer.toString(res) , LogCategory.CORE);
        }
        if (matches.size()==0)
        {
            Log.logVerbose("unknown protocol for Device "+this.deviceName, LogCategory.OTHER);
            // Unmatched signals are logged in Pronto form; when isFrogMode() is true, matched ones
            // are too.
            Log.log("Code: " + ProntoEncoder.encodePronto(getFrequency(),timings) , LogCategory.CORE);
        }
        else if (IRControlApplication.isFrogMode())
        {
            Log.log("Code: " + ProntoEncoder.encodePronto(getFrequency(),timings) , LogCategory.CORE);
        }
        ProtocolDefinition best=null;
        for ( ProtocolDefinition xpt : matches )
        {
            // The strict comparison keeps the earliest template on a priority tie. The method
            // returns null when nothing matched.
            if (best==null || xpt.getPriority() > best.getPriority())
            {
                best=xpt;
            }
        }
        return best;
    }

    /**
     * Returns the same array that was passed to setTimings.
     */
    public int[] getTimings()
    {
        return this.timings;
    }
        
    /**
     * Valid only after applyDefinition has succeeded.
     */
    public int getStartBits()
    {
        return startBits;
    }

}
