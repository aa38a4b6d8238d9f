/*
 * Holds two values of independent types, set once in the constructor; only the second can be read.
 */
package com.lorvedex.errors;

public class Pair2 <T,S>{
	
    
    private T first;
    private S second;
    
    public Pair2(T first, S second) {
        this.first = first;
        this.second = second;
    }

    
    public S getSecond() {
        return second;
    }
	 
	
	
	
}
