/*
 * Keeps a CPU busy on its own thread until told to stop, by computing factorials over and over and
 * throwing the results away.
 */
package com.lorvedex.metricscollector.threads;

import java.math.BigInteger;

public class StressThread extends Thread{
	
	volatile boolean stopThread=false;
	
	@Override
	public void run() {
		Thread.currentThread().setName(this.getClass().getSimpleName());
		BigInteger fact = new BigInteger("3");
		BigInteger margin = new BigInteger("100");
		while(!stopThread){
			factorial(fact);
			 // Moves the input to the next value modulo 100, so it runs 3..99 and then 0..99 again
			 // (99 becomes 0). The volatile flag is checked once per factorial.
			 fact=fact.add(BigInteger.ONE).remainder(margin);
			
		}
		
	}
	
	public void setStopThread(boolean val){
		stopThread=val;
	}
	
	private BigInteger factorial(BigInteger fact) {
        BigInteger temp = new BigInteger("1");
        BigInteger count = new BigInteger("1");

        while (count.compareTo(fact) <= 0) {
            temp = temp.multiply(count);
            
            // increment count by 1
            count = count.add(BigInteger.ONE);
        }

        return temp;
    }

}
