/*
 * Decodes a fixed 368-byte record held in buffer into fields: three ints at offsets 0, 4 and 8, a
 * 256-byte text area at 12, a 24-byte image name at 268 and a 64-byte video name at 292.
 */
package www.glinkwin.com.glink.ssudp;

import www.glinkwin.com.glink.common.JCType;

public class SSUDPRTMSG {
	
	public int msgid;
	public int file_date;  //指定日期文件
	public int date;
	public int type;
	static final int TEXT_MAX = 256;
	byte []text = new byte[TEXT_MAX];
	public String msgtext;
	int crc16;
	byte []image_name = new byte[24]; //指定文件名
	public String imageName;
	public int video_offset;      //视频播放位置
	byte []video_name = new byte[64]; //指定视频位置
	public String videoName;
	public byte []buffer= new byte[368];
	static final int size = 368;

	public SSUDPRTMSG()
	{

		
	}
	public void buffer2member()
	{
		int maxdrop = 0;
		file_date = JCType.byte2int(buffer, 0);
		date = JCType.byte2int(buffer, 4);
		type = JCType.byte2int(buffer, 8);
		// Each string ends at the first pair of zero bytes, so "ab\0\0" gives maxdrop 2 and "ab".
		// A count of 0 or 1 yields an empty string.
		for(int i=0; i<text.length-1; i++)
		{
			if(buffer[12+i] == 0 && buffer[12+i+1] == 0)
			{
				break;
			}
			maxdrop++;
		}
		if(maxdrop > 1)
		{
			msgtext = new String(buffer, 12, maxdrop);
		}else
		{
			msgtext = "";
		}
		int offset = 12+text.length;
		maxdrop = 0;
		for(int i=0; i<image_name.length-1; i++)
		{
			if(buffer[offset+i] == 0 && buffer[offset+1+i] == 0)
			{
				break;
			}
			maxdrop++;
		}
		if(maxdrop > 1)
		{
			imageName = new String(buffer, offset, maxdrop);
		}else
		{
			imageName = "";
		}
		offset += image_name.length;
		maxdrop = 0;
		for(int i=0; i<video_name.length-1; i++)
		{
			if(buffer[offset+i] == 0 && buffer[offset+1+i] == 0)
			{
				break;
			}
			maxdrop++;
		}
		if(maxdrop > 1)
		{
			videoName = new String(buffer, offset, maxdrop);
		}else
		{
			videoName = "";
		}
	}
}
