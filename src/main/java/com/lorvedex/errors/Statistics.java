/*
 * Static helpers for integer and float medians, value-frequency percentages, summing those
 * percentages over a window around a base value, and list mean and maximum. frequencyPercent
 * produces the map that sumPercentInRange consumes.
 */
package com.lorvedex.errors;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Statistics
{

  /**
   * Sorts the caller's list in place; null or empty input gives 0.
   */
  public static int median(List<Integer> values)
  {
    int med = 0;
    if (values != null && values.size() > 0)
    {
      Collections.sort(values);
      if (values.size() % 2 == 0)
      {
        // With an even count, the two middle values are averaged and floored: [1,2,3,4] gives
        // floor(2.5)=2, while [-3,-2] gives floor(-2.5)=-3.
        med = (int)Math.floor(((double)values.get(values.size() / 2).intValue() + (double)values.get(values.size() / 2 - 1).intValue()) / 2f);
      }
      else
      {
        med = values.get(values.size() / 2).intValue();
      }
    }

    return med;
  }

  public static float medianFloat(List<Float> values)
  {
    float med = 0;

    if (values != null && values.size() > 0)
    {
      Collections.sort(values);
      if (values.size() % 2 == 0)
      {
        // Unlike median, the average of the two middle floats is not rounded, so [1,2] gives 1.5.
        med = 0.5f * (values.get(values.size() / 2) + values.get(values.size() / 2 - 1));
      }
      else
      {
        med = values.get(values.size() / 2);
      }
    }

    return med;
  }

  public static HashMap<Integer, Double> frequencyPercent(List<Integer> values)
  {
    HashMap<Integer, Double> freqs = null;
    if (values != null && values.size() > 0)
    {
      freqs = new HashMap<Integer, Double>();
      // Each occurrence adds 100/n percent, so [5,5,7,9] maps 5 to 50, 7 to 25 and 9 to 25; null
      // or empty input returns null.
      double increment = 100f / (double)values.size();
      for (int value : values)
      {
        Integer v = value;
        if (freqs.containsKey(v))
        {
          double amount = freqs.get(v);
          freqs.put(v, amount + increment);
        }
        else
        {
          freqs.put(v, increment);
        }
      }
    }
    return freqs;
  }

  public static final double sumPercentInRange(HashMap<Integer, Double> freqs, int base, int aboveRangePct, int belowRangePct)
  {
    // Integer division happens before Math.round, so the window is truncated: base 50 with 3
    // percent gives 150/100 = 1.
    int rangeBelow = Math.round(belowRangePct * base / 100);
    int rangeAbove = Math.round(aboveRangePct * base / 100);

    double sumPct = 0d;
    if (freqs != null)
    {
      // Both bounds are inclusive; keys missing from the map add nothing, and a null map gives 0.
      for (int i = base - rangeBelow; i <= base + rangeAbove; i++)
      {
        if (freqs.containsKey(i))
        {
          sumPct += freqs.get(i);
        }
      }
    }
    return sumPct;
  }

  @SuppressWarnings({ "rawtypes" })
  public static <T extends Number> double mean(List<T>  numList)
  {
    if(numList.isEmpty() || numList.size()==0)
      return 0;
    double total = 0f;
    for (Number number : numList)
    {
      total += number.doubleValue();
    }
    return total / numList.size();
  }

  @SuppressWarnings({ "rawtypes" })
  public  static <T extends Number>double max(List<T>  numList)
  {
	    // An empty list gives 0 rather than negative infinity.
	    if(numList.isEmpty() || numList.size()==0)
	        return 0;
    double d = Double.NEGATIVE_INFINITY;
    for (Number number : numList)
    {
      d = Math.max(d, number.doubleValue());
    }
    return d;
  }
}
