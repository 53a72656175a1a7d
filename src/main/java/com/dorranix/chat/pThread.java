/*
 * A Runnable that carries up to four Object parameters in p through p4, leaving unpassed ones
 * null.
 */
package com.dorranix.chat;

public class pThread implements Runnable{

    protected Object p;
	protected Object p2;
	protected Object p3;
	protected Object p4;

    public pThread(Object parameter){
        this.p = parameter;
    }
    public pThread(Object parameter, Object parameter2){
        this.p = parameter;
        this.p2 = parameter2;
    }

    public pThread(Object parameter, Object parameter2,Object parameter3){
        this.p = parameter;
        this.p2 = parameter2;
        this.p3 = parameter3;
    }

    public pThread(Object parameter, Object parameter2, Object parameter3, Object parameter4){
        this.p = parameter;
        this.p2 = parameter2;
        this.p3 = parameter3;
        this.p4 = parameter4;
    }

    /**
     * Does nothing here; the protected fields let an overriding run read the stored parameters.
     */
    @Override
    public void run() {

    }
}
