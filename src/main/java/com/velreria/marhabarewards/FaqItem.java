/*
 * Pairs one FAQ question with its answer; FaqAdapter reads both through the getters.
 */
package com.velreria.marhabarewards;

public class FaqItem {

    String question, answer;

    FaqItem(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }

    public String getAnswer() {
        return answer;
    }

    public String getQuestion() {
        return question;
    }
}
