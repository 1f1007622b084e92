/*
 * Parses one comment from JSON and accepts two payload shapes. One is nested, with detail,
 * userinfo and activity objects; the other is flat, with comment, time, uid, nickname and avatar
 * at the top level. Each field is taken from the nested key first, and the flat key is used only
 * when the first yields nothing. Scores, tags and the linked activity are optional.
 */
package cn.pelbeno.sahuan.model;

import cn.yohoutils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentInfo implements Serializable
{
    private static final long serialVersionUID = -7649964473770605099L;
    private String commentID = null; // 评论唯一
    private String travelId;    //活动ID
    private String travelName;  //活动名称
    private int captainScore;    //队长评分
    private int travelScore;    //活动评分
    private String content = null; //评论内容
    private User publisher = null;    //发布者
    private long time;   //发布时间
    private List<String> tagList;    //标签

    public CommentInfo()
    {
        super();
    }

    /**
     * With a null object, every field keeps its default: null strings, publisher and tag list, and
     * zero scores and time.
     */
    public CommentInfo(JSONObject jo)
    {
        super();
        if (jo != null)
        {
            commentID = jo.optString("id");
            JSONObject joDetail = jo.optJSONObject("detail");
            if(joDetail!=null){
            	JSONArray jaTags=joDetail.optJSONArray("tags");
            	// tagList stays null when "tags" is absent or empty. Blank entries are dropped, so
            	// ["", "hike"] gives ["hike"], and an array of only blanks leaves an empty,
            	// non-null list.
            	if(jaTags!=null&&jaTags.length()>0){
            		tagList=new ArrayList<String>(jaTags.length());
            		for(int i=0;i<jaTags.length();i++){
            			String tag=jaTags.optString(i);
            			if(!StringUtil.isEmpty(tag)){
                			tagList.add(tag);
            			}
            		}
            	}
                content = joDetail.optString("text");
            }
            
            // content is still null here when there was no detail object, or empty when detail
            // lacked "text". Both cases fall through to the top-level "comment" key.
            if(StringUtil.isEmpty(content))
            {
                content = jo.optString("comment");
            }
            time = jo.optLong("create_time");
            // A missing create_time gives 0 from optLong, which switches to the string key "time",
            // read through StringUtil.valueOfLong with 0 as its second argument.
            if(time==0)
            {
                time = StringUtil.valueOfLong(jo.optString("time"), 0);
            }

            //队长评分
            captainScore = jo.optInt("captain_score");
            //活动评分
            travelScore = jo.optInt("activity_score");

            JSONObject joUser = jo.optJSONObject("userinfo");
            // With a non-null jo, a publisher is always set: a full User from "userinfo" when
            // present, otherwise one assembled from the flat uid, nickname and avatar keys.
            if(joUser != null)
            {
                publisher = new User(joUser);
            }
            else
            {
                publisher = new User();
                publisher.setId(jo.optString("uid"));
                publisher.setNickname(jo.optString("nickname"));
                publisher.setAvatar(jo.optString("avatar"));
            }
            
            JSONObject joTravel = jo.optJSONObject("activity");
            if (joTravel != null)
            {
                travelId = joTravel.optString("activity_id");
                travelName = joTravel.optString("name");
            }
        }

    }

    /**
     * Returns null only when publisher is null, which happens after the no-arg constructor or
     * setPublisher(null).
     */
    public String getPublishNickname()
    {
        String nickname = null;
        if(publisher!=null)
        {
            nickname = publisher.getNickname();
        }

        return nickname;
    }
    
    public User getPublisher()
    {
        return publisher;
    }

    public void setPublisher(User publisher)
    {
        this.publisher = publisher;
    }

    public String getCommentID()
    {
        return commentID;
    }

    public void setCommentID(String commentID)
    {
        this.commentID = commentID;
    }

    public String getTravelId()
    {
        return travelId;
    }

    public void setTravelId(String travelId)
    {
        this.travelId = travelId;
    }

    public String getTravelName()
    {
        return travelName;
    }

    public void setTravelName(String travelName)
    {
        this.travelName = travelName;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public long getTime()
    {
        return time;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public int getCaptainScore()
    {
        return captainScore;
    }

    public void setCaptainScore(int captainScore)
    {
        this.captainScore = captainScore;
    }

    public int getTravelScore()
    {
        return travelScore;
    }

    public void setTravelScore(int travelScore)
    {
        this.travelScore = travelScore;
    }

	public List<String> getTagList() {
		return tagList;
	}

	public void setTagList(List<String> tagList) {
		this.tagList = tagList;
	}
}
