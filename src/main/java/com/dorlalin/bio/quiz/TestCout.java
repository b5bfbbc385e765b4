/*
 * Holds one test entry for TestCoutAdapter: the test name, its subject and a price marker that the
 * adapter compares with "Pay".
 */
package com.dorlalin.bio.quiz;

public class TestCout {
    private String subject;
    private String testPrice;
    private String test;

    /**
     * The argument order is test, subject, price, which differs from the order the fields are
     * declared in.
     */
    public TestCout(String test, String subject, String testPrice) {
       this.test = test;
        this.subject = subject;
        this.testPrice = testPrice;
    }

    public TestCout(){

    }


    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTestPrice() {
        return testPrice;
    }

    public void setTestPrice(String testPrice) {
        this.testPrice = testPrice;
    }

    public String getTest() {
        return test;
    }

    public void setTest(String test) {
        this.test = test;
    }
}
