package com.android.opo.selector;

import android.content.Context;

import com.android.opo.R;
import com.android.opo.home.Picture;

/**
 * group image infomation.
 */
public class GroupImage implements Comparable<GroupImage>
{
    /** image fold name. **/
    public String  folderName;

    /** count of images in the group. **/
    public int     imageCounts;

    /** address of top image detail path. **/
    public String  topImageDetailPath;

    /** displayed picture url. **/
    public Picture picture;

    /** name of the group holding all images. **/
    private String all;
    /**
     * -1 until the orientation of the cover image is read while it is displayed.
     */
    public int degree = -1;

    public GroupImage(Context context)
    {
        this.all = context.getString(R.string.all);
        picture = new Picture();
    }

    /**
     * The group whose name equals the "all" label sorts before any other. Other groups sort by
     * image count, largest first, and equal counts compare as 0. folderName must not be null.
     */
    @Override
    public int compareTo(GroupImage another)
    {
        if (folderName.equals(all) || imageCounts > another.imageCounts)
        {

            return -1;
        }
        else if (imageCounts < another.imageCounts)
        {
            return 1;
        }
        return 0;
    }
}
