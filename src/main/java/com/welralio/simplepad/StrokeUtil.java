package com.welralio.simplepad;

import android.accessibilityservice.GestureDescription;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class StrokeUtil
{
	//Generate GestureDescription-compatible strokes, using time deltas

	/** Linear interpolation between two points */
	public static float lerp(float val1, float val2, int time1, int time2, int traceTime2)
	{
		// Equal times return val2 to avoid dividing by zero. Example: lerp(10, 20, 100, 200, 150)
		// gives 15.
		return (time2==time1) ? val2 : val1 + (val2-val1)*(traceTime2-time1) / (time2-time1);
	}

	//////////////////////////////////////////////////////////////////////////////////

	public static class StrokeRecorder
	{
		public class SamplePoint
		{
			public int time; //timestamp
			public float x;
			public float y;

			public SamplePoint(int _t, float _x, float _y) { time = _t; x = _x; y = _y; }

			@Override
			public String toString()
			{
				return super.toString();
			}
		}
		public static class PointerTrack
		{
			public ArrayList<SamplePoint> samples = new ArrayList<>();
			/**
			 * Entries past sampleCount are kept after reset so addPoint can reuse them instead of
			 * allocating.
			 */
			public int sampleCount = 0; //samples.size() can be > sampleCount
			public int lastTime = 0;

			/** Builds the points of this pointer between lastLiftTime and endTime.
			 * lastX/lastY is the last position of the previous segment, or negative if there is none. */
			public GestureTrace.StrokePoints extractSegment(boolean lastLiftedPointer, int lastLiftTime, int endTime, float lastX, float lastY)
			{
				if(samples==null || sampleCount<=0 || samples.size() < sampleCount) return null; //error
				if(lastTime<lastLiftTime) return null; //nothing to do
				// A negative lastLiftTime starts the segment at the first sample.
				if(lastLiftTime<0) lastLiftTime = samples.get(0).time;
				if(endTime<0 || lastTime<endTime) endTime = lastTime;
				if(lastLiftTime==endTime) return null; //nothing to do

				//find the first sample to copy
				int sidxI = -1;
				int sidxL = -1;
				boolean needsLast = false;
				for(int s1s=0; s1s<sampleCount; s1s++)
				{
					final SamplePoint ptN = samples.get(s1s);
					if(ptN.time==lastLiftTime) sidxL = s1s;
					else if(ptN.time>lastLiftTime)
					{
						//with a known previous position continue from it, otherwise copy from the beginning
						if(lastX>=0 && lastY>=0) { sidxI = s1s; needsLast = true; }
						else sidxI = 0;
						break;
					}
				}
				// Falls back to the sample exactly at lastLiftTime when no later sample exists.
				if(sidxI<0) sidxI = sidxL;
				if(sidxI<0) //no sample at or after lastLiftTime
				{
					// Every sample lies before lastLiftTime, so only a known previous position can
					// give a one-point segment.
					if(lastX>=0 && lastY>=0)
					{
						GestureTrace.StrokePoints pp = new GestureTrace.StrokePoints(1);
						pp.startTime=lastLiftTime;
						pp.endTime=endTime;
						pp.setPoint(0, lastX,lastY);
						if(endTime<lastTime) pp.flags |= GestureTrace.StrokePoints.FLAG_WILL_CONTINUE; //continues after endTime
						if(lastLiftedPointer) pp.flags |= 2; //continues a previous segment
						return pp;
					}
					else return null;
				}

				//find the last sample up to endTime, interpolating a point at endTime if needed
				SamplePoint prev = null;
				int sidxE = -1;
				float e1x = -1, e1y = -1;
				for(int s2s=sidxI; s2s<sampleCount; s2s++)
				{
					final SamplePoint ptN = samples.get(s2s);
					final int endD = ptN.time;
					// A sample exactly at endTime ends the segment without interpolation.
					if(endD==endTime) { sidxE=s2s; prev = ptN; continue; }
					if(endD<endTime) { prev = ptN; continue; }
					//first point arriving after endTime
					if(sidxE<0)
					{
						if(prev!=null)
						{
							// Example: prev at t=100, x=10 and the next at t=200, x=30 with
							// endTime=150 give x=20.
							sidxE = s2s-1;
							e1x = lerp(prev.x,ptN.x, prev.time,endD, endTime);
							e1y = lerp(prev.y,ptN.y, prev.time,ptN.time, endTime);
							break;
						}
						if(!(lastX>=0) || !(lastY>=0)) return null;
						// No sample before endTime, so the copy loop stays empty and the segment
						// holds only the previous position.
						sidxE = sidxI-1;
					}
					break;
				}
				// No sample came after endTime, so copying runs to the last live sample.
				if(sidxE<0) sidxE = sampleCount-1;

				//numPoints = (1 for last position) + (sidxE-sidxI+1) + (1 for interpolated end point)
				int numPoints = sidxE - sidxI+1;
				if(needsLast) numPoints++;
				// e1x and e1y stay -1 unless a point was interpolated. Example: sidxI=2 and
				// sidxE=4, with a previous position and an interpolated end, give 5 points.
				if(e1x>=0 && e1y>=0) numPoints++;
				final GestureTrace.StrokePoints pp = new GestureTrace.StrokePoints(numPoints);
				pp.startTime=lastLiftTime;
				pp.endTime=endTime;
				if(endTime<lastTime) pp.flags |= GestureTrace.StrokePoints.FLAG_WILL_CONTINUE; //continues after endTime
				if(lastLiftedPointer) pp.flags |= 2; //continues a previous segment

				numPoints = 0;
				// needsLast is only set when lastX and lastY are non-negative.
				if(needsLast && lastX>=0 && lastY>=0) pp.setPoint(numPoints++, lastX,lastY);

				for(int s3s=sidxI; s3s<=sidxE; s3s++)
				{
					final SamplePoint pk = samples.get(s3s);
					if(pk==null) { pp.count--; continue; }

					pp.setPoint(numPoints++, pk.x,pk.y);
				}

				if(e1x>=0 && e1y>=0) { pp.setPoint(numPoints, e1x,e1y); }

				return pp;
			}
			@Override
			public String toString()
			{
				return super.toString();
			}
		}
		/**
		 * Always holds 10 tracks. count says how many are in use.
		 */
		public ArrayList<PointerTrack> pointers = new ArrayList<>(10);
		public int count;

		/** Maps (posId, pos) to an index in pointers; 127 marks a free entry. */
		public byte[] slotMap;
		/** Returns the index in pointers for (posId, pos), taking a free one if needed, or -1 if there is none.
		 * With remove set, the mapping is cleared. */
		public int findSlot(int posId, int pos, boolean remove)
		{
			if(posId<=0 || pos<0) return -1;
			int k;
			// Each posId from 1 has 32 pos entries. Example: posId 2, pos 5 gives entry 37.
			int sd = (posId-1)*32 + pos;
			byte s = slotMap[sd];
			if(s<10)
			{
				if(remove) slotMap[sd] = 127;
				return s;
			}
			else if(s==127)
			{
				// Slots are handed out in order, up to 10, and are not given back until reset.
				if(count>=10) return -1;
				// With remove set, a new slot is counted but not mapped, so a later lookup of this
				// key takes another slot.
				if(!remove) slotMap[sd]=(byte)count;
				k = count;
				count++;
			}
			else return -1;
			return k;
		}
		/**
		 * @return index in pointers, or -1 if there is no free slot */
		public int addPoint(int posId, int pos, int timeP, float x, float y, boolean remove)
		{
			int slotV = findSlot(posId, pos, remove);
			if(slotV<0) return -1;
			PointerTrack track = pointers.get(slotV);
			// lastTime advances even when the sample itself is dropped below.
			track.lastTime = timeP;

			ArrayList<SamplePoint> arrS = track.samples;
			final int tsc = track.sampleCount;
			SamplePoint pj;
			if(tsc>0)
			{
				pj = arrS.get(tsc-1);
				// A repeated position adds nothing. A repeated timestamp overwrites the last
				// sample.
				if(pj.x==x && pj.y==y) return slotV;
				if(pj.time==timeP) { pj.x=x; pj.y=y; return slotV; }
			}
			ArrayList<SamplePoint> ai = arrS;
			//reuse an old entry if there is one
			if(ai.size()>track.sampleCount)
			{
				pj = ai.get(track.sampleCount);
				pj.time=timeP; pj.x=x; pj.y=y;
				track.sampleCount = track.sampleCount+1;
			}
			else
			{
				ai.add(new SamplePoint(timeP, x,y));
				track.sampleCount = ai.size();
			}

			return slotV;
		}
		public void reset()
		{
			count = 0;
			// Only counters are cleared. Sample objects stay for reuse.
			for(int replS=0; replS<10; replS++)
			{
				PointerTrack track = pointers.get(replS);
				track.sampleCount = 0;
				track.lastTime = 0;
			}
			int st = slotMap.length;
			// 0x7f is 127, the free marker.
			for(int i=0; i<st; i++) slotMap[i] = (byte)0x7f;
		}

		/** Split pointers into their StrokePoints, divide when a time delta was detected */
		public ArrayList<GestureTrace.StrokeRecord> buildStrokes()
		{
			if(count<=0) return null;

			TreeSet<Integer> tdStroke=null;
			// Splitting needs API 26. Below it all samples go into one record.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
			{
				int MIN_PAUSE=50; //ms
				final ArrayList<ArrayList<RangeUtils.Range>> dG = new ArrayList<>(); //per pointer
				int minTime=-1;
				int maxTime=-1;
				//collect the slow-moving time ranges of each pointer
				for(int di=0; di<count; di++)
				{
					final PointerTrack pD = pointers.get(di);
					int minD = pD.samples.get(0).time;
					if(minTime<0 || minD<minTime) minTime = minD;
					int maxD = pD.lastTime;
					if(maxTime<maxD) maxTime = maxD;
					ArrayList<RangeUtils.Range> dD = null;
					if(pD.samples!=null && pD.sampleCount>0 && pD.samples.size()>=pD.sampleCount)
					{
						float[] dd2X = new float[pD.sampleCount];
						float[] dd2Y = new float[pD.sampleCount];
						int[] dd2T = new int[pD.sampleCount];
						int[] idxL = new int[pD.sampleCount];
						double[] speed = new double[pD.sampleCount];
						for(int j=0; j<pD.sampleCount; j++)
						{
							final SamplePoint pr = pD.samples.get(j);
							dd2X[j] = pr.x;
							dd2Y[j] = pr.y;
							dd2T[j] = pr.time;
						}
						double speedMax=0;
						double speedSum=0;
						int spdSize=0;
						// Speed of each sample is measured against the last sample of the first
						// timestamp at least MIN_PAUSE later. Example: 10 px in 60 ms gives about
						// 0.17 px/ms. Overwriting index i1 in place is fine because later passes
						// read only higher indices.
						for(int i1=0; i1<pD.sampleCount;)
						{
							int i2i = dd2T[i1];
							int i2=-1;
							int I1=i1+1;
							//find the last sample of the first time at least MIN_PAUSE later
							for(int i3=I1; i3<pD.sampleCount; i3++)
							{
								if(i2>=0) { if(dd2T[i3]-i2i != dd2T[i2]-i2i) break; }
								else { if(dd2T[i3]-i2i < MIN_PAUSE) continue; }
								i2=i3;
							}
							// Samples without such a partner get -1, and the run scan below stops
							// at the first of them.
							if(i2<0) { idxL[i1] = -1; }
							else
							{
								dd2X[i1] = dd2X[i2]-dd2X[i1];
								dd2Y[i1] = dd2Y[i2]-dd2Y[i1];
								dd2T[i1] = dd2T[i2]-dd2T[i1];
								idxL[i1] = i2;
								speed[i1] = Math.sqrt(dd2X[i1]*dd2X[i1] + dd2Y[i1]*dd2Y[i1])/dd2T[i1];
								if(speedMax<speed[i1]) speedMax=speed[i1];
								speedSum+=speed[i1];
								spdSize++;
							}
							i1=I1;
						}
						dD = new ArrayList<>();
						if(spdSize>0)
						{
							boolean rem0 = false;
							int st=0;
							// Example: mean 0.4 and max 2.0 give a cutoff of max(0.2, 0.5) = 0.5.
							final double cutoff=Math.max(speedSum/spdSize * 0.5, 0.25*speedMax);
							if(speed[st]<cutoff) { rem0=true; }
							for(int i4=1; i4<pD.sampleCount; i4++)
							{
								if(idxL[i4]<0) break;
								boolean nw0=false;
								if(speed[i4]<cutoff) nw0=true;
								// Each run below the cutoff becomes a range from its first sample
								// to the partner of the sample ending it.
								if(rem0!=nw0)
								{
									if(rem0) RangeUtils.addRange(dD, new RangeUtils.Range(pD.samples.get(st).time,pD.samples.get(idxL[i4]).time));
									st=i4;
									rem0=nw0;
								}
							}
							if(rem0)
							{
								RangeUtils.addRange(dD, new RangeUtils.Range(pD.samples.get(st).time,pD.samples.get(pD.sampleCount-1).time));
							}
						}
					}
					// dD is null only for a track whose counts don't match its list, so dG can be
					// shorter than count.
					if(dD!=null) dG.add(dD);
				}

				int maxDuration = (int)GestureDescription.getMaxGestureDuration();
				if(maxTime-minTime<MIN_PAUSE) tdStroke=null; //not worth to split
				else
				{
					for(int fN=0; fN<dG.size(); fN++) Collections.sort(dG.get(fN));
					ArrayList<RangeUtils.Range> dR = new ArrayList<>();
					ArrayList<Integer> dX = new ArrayList<>();
					for(int k=0; k<dG.size(); k++)
					{
						List<RangeUtils.Range> set = dG.get(k);
						for(int inl=0; inl<set.size(); inl++)
						{
							RangeUtils.Range roe = set.get(inl);
							if(roe.end<=minTime || maxTime<=roe.start) continue;
							// Ranges within MIN_PAUSE of either end snap to that end.
							if(roe.start<minTime+MIN_PAUSE) roe.start = minTime;
							if(roe.end>maxTime-MIN_PAUSE) roe.end = maxTime;
							if(roe.end-roe.start < MIN_PAUSE)
							{
								// Widen short ranges to MIN_PAUSE around their centre. Example:
								// 100..120 becomes 90..140.
								int delta = MIN_PAUSE-(roe.end-roe.start);
								if(delta>0)
								{
									roe.start -= delta/2;
									if(roe.start<minTime) roe.start = minTime;
									roe.end = roe.start+MIN_PAUSE;
									if(roe.end>maxTime) { roe.end = maxTime; roe.start = maxTime-MIN_PAUSE; }
								}
							}
							//nearest border before the start and after the end
							int dt1 = minTime;
							int dt2 = maxTime;
							boolean far = true;
							// far stays true only if roe overlaps no accepted range. dt1 and dt2
							// track the nearest borders.
							for(int k2=0; k2<dR.size(); k2++)
							{
								final RangeUtils.Range R = dR.get(k2);
								boolean aS = roe.start<=R.start && R.start<=roe.end;
								boolean aE = roe.start<=R.end && R.end<=roe.end;
								boolean aD = R.start<=roe.start && roe.end<=R.end;
								if(far) { far=!aS&&!aE&&!aD; }

								int tdS = (Math.abs(roe.start-minTime)<=Math.abs(roe.start-R.start)) ? minTime:R.start;
								tdS = (Math.abs(roe.start-tdS)<=Math.abs(roe.start-R.end)) ? tdS:R.end;
								int ddS = roe.start-tdS;
								// On equal distance dt1 takes the earlier border and dt2 the later
								// one.
								if(Math.abs(ddS)==Math.abs(roe.start-dt1) ? dt1>=tdS : Math.abs(ddS)<=Math.abs(roe.start-dt1)) dt1 = tdS;
								int tdE = (Math.abs(roe.end-maxTime)<=Math.abs(roe.end-R.end)) ? maxTime:R.end;
								tdE = (Math.abs(roe.end-tdE)<=Math.abs(roe.end-R.start)) ? tdE:R.start;
								int ddE = roe.end-tdE;
								if(Math.abs(ddE)==Math.abs(roe.end-dt2) ? dt2<=tdE : Math.abs(ddE)<=Math.abs(roe.end-dt2)) dt2 = tdE;
							}
							if(far)
							{
								//keep at least MIN_PAUSE away from the nearest borders
								if(dt1!=minTime && Math.abs(roe.start-dt1)<MIN_PAUSE || dt2!=maxTime && Math.abs(roe.end-dt2)<MIN_PAUSE)
								{
									int ns = roe.start;
									int ne = roe.end;
									if(Math.abs(ns-dt1)<MIN_PAUSE) ns = dt1+MIN_PAUSE;
									if(Math.abs(roe.end-dt2)<MIN_PAUSE) ne = dt2-MIN_PAUSE;
									// Ranges that shrink below MIN_PAUSE are dropped.
									if(ne-ns<MIN_PAUSE) continue;
									roe.start = ns;
									roe.end = ne;
								}
								dR.add(roe);
							}
							else
							{
								//add crossing border times
								if(MIN_PAUSE<Math.abs(roe.start-dt1)) RangeUtils.addIfFarEnough(dX, roe.start, MIN_PAUSE);
								if(MIN_PAUSE<Math.abs(roe.end-dt2)) RangeUtils.addIfFarEnough(dX, roe.end, MIN_PAUSE);
							}
						}
					}

					tdStroke = new TreeSet<>();
					for(RangeUtils.Range roG : dR) { tdStroke.add(roG.start); tdStroke.add(roG.end); }
					//add extra times
					tdStroke.addAll(dX);
					//remove beginning and end
					tdStroke.remove(Integer.valueOf(minTime));
					tdStroke.remove(Integer.valueOf(maxTime));
					ArrayList<Integer> nTimes = new ArrayList<>();
					int last=-1;
					for(Iterator<Integer> iter=tdStroke.iterator(); iter.hasNext(); )
					{
						Integer tX = iter.next();
						if(tX==null) continue;
						if(last>=0)
						{
							int ui = tX-last;
							//split gaps longer than the maximum gesture duration
							if(ui>=maxDuration)
							{
								int re=2;
								while(ui/re>=maxDuration) re++;
								for(int kk=1; kk<re; kk++)
								{
									int splitTime = last+(kk*ui)/re;
									nTimes.add(Integer.valueOf(splitTime));
								}
							}
							//drop split times closer than MIN_PAUSE
							else if(ui<MIN_PAUSE) { iter.remove(); continue; }
						}
						last = tX;
					}
					// Added after iterating, since the set cannot change during iteration except
					// through iter.remove.
					tdStroke.addAll(nTimes);
				}
			}

			ArrayList<GestureTrace.StrokeRecord> strokeMsg = new ArrayList<>();
			GestureTrace.StrokeRecord tT;
			if(!(tdStroke==null || tdStroke.size()<=0))
			{
				int lastD = -1;
				final float[] lastX = new float[count];
				for(int j=0; j<count; j++) lastX[j] = -1;
				final float[] lastY = new float[count];
				for(int j=0; j<count; j++) lastY[j] = -1;
				//lifted: this pointer continues from the previous record
				final boolean[] lifted = new boolean[count];
				for(int j=0; j<count; j++) lifted[j]=false;

				for(Integer tO : tdStroke)
				{
					ArrayList<GestureTrace.StrokePoints> dS = new ArrayList<>();
					if(tO==null) continue;
					for(int k=0; k<count; k++)
					{
						// Each split time closes a record holding every pointer's segment since
						// the previous split.
						GestureTrace.StrokePoints dL = pointers.get(k).extractSegment(lifted[k], lastD, tO, lastX[k], lastY[k]);
						if(dL!=null && dL.count > 0)
						{
							dS.add(dL);
							if(dL.endTime>=pointers.get(k).lastTime) { lifted[k]=false; }
							else
							{
								lastX[k] = dL.xs[dL.count-1];
								lastY[k] = dL.ys[dL.count-1];
								lifted[k] = true;
							}
						}
						else lifted[k] = false;
					}
					GestureTrace.StrokeRecord dUi = new GestureTrace.StrokeRecord(dS);
					dUi.flags |= 1 | 0x1000;
					if(lastD > 0) dUi.flags |= 0x2000; //not the first record of the split
					strokeMsg.add(dUi);
					lastD = tO;
				}
				ArrayList<GestureTrace.StrokePoints> dS = new ArrayList<>();
				for(int k=0; k<count; k++)
				{
					// The final record runs from the last split to each track's end.
					GestureTrace.StrokePoints dL = pointers.get(k).extractSegment(lifted[k], lastD, -1, lastX[k], lastY[k]);
					if(dL!=null) dS.add(dL);
				}
				tT = new GestureTrace.StrokeRecord(dS);
				tT.flags |= 1;
				if(lastD > 0) tT.flags |= 0x2000; //not the first record of the split
				// Only the final record is checked against the maximum gesture duration. Exceeding
				// it rejects the whole result.
				if(tT.maxEnd-tT.minStart > GestureDescription.getMaxGestureDuration()) return null;
			}
			else
			{
				ArrayList<GestureTrace.StrokePoints> dS = new ArrayList<>();
				for(int k=0; k<count; k++)
				{
					final PointerTrack pD = pointers.get(k);
					GestureTrace.StrokePoints dU = null;
					if(pD.samples!=null && pD.sampleCount > 0 && pD.samples.size()>=pD.sampleCount)
					{
						dU = new GestureTrace.StrokePoints(pD.sampleCount);
						dU.endTime = pD.lastTime;
						SamplePoint pr = pD.samples.get(0);
						dU.startTime = pr.time;
						dU.setPoint(0, pr.x,pr.y);
						final int e = pD.sampleCount;
						// Null samples leave their point unset.
						for(int j=1; j<e; j++) { pr = pD.samples.get(j); if(pr!=null) dU.setPoint(j, pr.x,pr.y); }
					}
					if(dU!=null) dS.add(dU);
				}
				if(dS.size()<=0) return null;
				tT = new GestureTrace.StrokeRecord(dS);
				tT.flags |= 1;
				if(tT.maxEnd-tT.minStart > GestureDescription.getMaxGestureDuration()) return null;
			}

			strokeMsg.add(tT);
			return strokeMsg;
		}
		public StrokeRecorder(int posIdCount)
		{
			for(int i=0; i<10; i++)
			{
				pointers.add(new PointerTrack());
			}
			count = 0;
			// 32 pos entries for each posId from 1 to posIdCount.
			slotMap = new byte[32*posIdCount];
			reset();
		}
	}

	/**
	 * @param eventA event first index from (inclusive).
	 * @param eventB event last index (inclusive).
	 * @param startT start time for the 1st event (or 0). Will also shift action traces.
	 * @return the records between eventA and eventB, shifted so the first starts at startT, or null for invalid indices.
	 */
	public static ArrayList<GestureTrace.StrokeRecord> sliceStrokes(List<GestureTrace.StrokeRecord> msgs, int eventA, int eventB, int startT)
	{
		if(msgs.size()<=0 || eventA<0 || eventB<eventA || eventB>=msgs.size()) return null;
		ArrayList<GestureTrace.StrokeRecord> slice = new ArrayList<>(eventB-eventA+1);
		int t1=-1;
		int dT=0;
		for(; eventA<=eventB; eventA++)
		{
			GestureTrace.StrokeRecord se = msgs.get(eventA);
			if(se==null) continue;
			// The offset comes from the first non-null record. Example: minStart 500 with startT
			// 100 shifts every record by -400.
			if(t1<0) { t1 = se.minStart; dT = t1-startT; }
			slice.add(se.shift(-dT));
		}
		return slice;
	}
	/** Returns the records shifted so the first one starts at time 0. */
	public static ArrayList<GestureTrace.StrokeRecord> rebaseStrokes(ArrayList<GestureTrace.StrokeRecord> msgs)
	{
		// An empty list gives null. A list of only nulls gives an empty list.
		if(msgs.size()<=0) return null;
		int M = msgs.size();
		ArrayList<GestureTrace.StrokeRecord> rebased = new ArrayList<>(M);
		int dT=-1;
		for(int k=0; k<M; k++)
		{
			GestureTrace.StrokeRecord ab = msgs.get(k);
			if(ab==null) continue;
			if(dT<0) dT = ab.minStart;
			rebased.add(ab.shift(-dT));
		}
		return rebased;
	}
}
