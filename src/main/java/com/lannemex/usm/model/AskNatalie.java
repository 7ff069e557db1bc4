/*
 * Serializable record of one posted question: its text, ids, timestamp, answer text and thumbnail,
 * vote count and voted flag, and nicknames, all strings, plus a list of comments that stays null
 * until assigned.
 */
package com.lannemex.usm.model;

import java.io.Serializable;
import java.util.List;

public class AskNatalie implements Serializable{

    public String question;
    public String forumQID;
    public String dateTime;
    public String answerText;
    public String userId;
    public String voteCount;
    public String voted;
    public String moduleId;
    public String answerThumbnail;
    public String nickName;
    public String answerNickName;
    public String userQuestionCount;
    public String thumbURL;

    public List<AskNatalieComment> commentList;

}
