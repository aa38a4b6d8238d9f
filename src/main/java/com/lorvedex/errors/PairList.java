/*
 * Keeps a list of Pair2 entries and extracts their second values in list order.
 */
package com.lorvedex.errors;

import java.util.ArrayList;
import java.util.List;

public class PairList <T,S>
{

  private  List<Pair2<T, S>> pairs; 

  
  public PairList()
  {
      pairs = new ArrayList<Pair2<T, S>>();
  }

  /**
   * Returns the backing list itself, so changes made by callers affect this object.
   */
  public List<Pair2<T, S>> getPairs()
  {
    return pairs;
  }

  public void setPairs(
      List<Pair2<T, S>> pairs)
  {
    this.pairs = pairs;
  }

  /**
   * Builds a new list on each call; for example, pairs (a,1) and (b,2) give [1,2].
   */
  public List<S> getSeconds()
  {

    List<S> seconds = new ArrayList<S>();
    for (Pair2<T, S> pair : pairs)
    {
      seconds.add(pair.getSecond());
    }
    return seconds;
  }
  		

}
