package uk.ac.evmerel.dcs.automed.xml.sra;

/**
 * Timings and counters of one run of the schema restructuring algorithm. The phase and overall
 * times first hold the start timestamp and are then set to the elapsed time.
 */
public class SRAStatistics {

	private long overallTime;
	private long phase1Time;
	private long phase2Time;
	private long ioTime;
	private int numberOfTransformations;
	private int repositoryInteraction;

	public long getOverallTime() {
		return overallTime;
	}

	public void setOverallTime(long overallTime) {
		this.overallTime = overallTime;
	}

	public long getPhase1Time() {
		return phase1Time;
	}

	public void setPhase1Time(long phase1Time) {
		this.phase1Time = phase1Time;
	}

	public long getPhase2Time() {
		return phase2Time;
	}

	public void setPhase2Time(long phase2Time) {
		this.phase2Time = phase2Time;
	}

	/** Adds time spent applying transformations in the repository. */
	public void addToIOTime(long time) {
		// Summed over every transformation of the run; never reset.
		ioTime += time;
	}

	public void increaseNumberOfTransformations() {
		// One per add or extend that grow applies.
		numberOfTransformations++;
	}

	public void increaseRepositoryInteraction(int n) {
		repositoryInteraction += n;
	}

	public String toString() {
		// Read before the run sets them, the phase and overall values are still start timestamps.
		return "overall " + overallTime + " ms, phase 1 " + phase1Time + " ms, phase 2 " + phase2Time
				+ " ms, IO " + ioTime + " ms, " + numberOfTransformations + " transformations, "
				+ repositoryInteraction + " repository interactions";
	}
}
