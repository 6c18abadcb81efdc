/*
 * Turns a radiotherapy plan held as a DICOM object into nested Java objects, and can also build a
 * new, mostly empty plan object. The one-argument constructor wraps an existing plan. The
 * three-argument constructor builds a plan header from the main box's DICOM header and a structure
 * set object, then tries to write it. loadContourn walks the plan's sequences and fills dose
 * references, fraction groups, beams with their control points and device positions, and
 * referenced structure sets, summing a prescribed dose into rxdose as it goes. Callers then read
 * beams, fractions and rxdose.
 */
package br.com.jalnomex.dicom;

import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;

public class DicomRTPlanManager extends AbstractDicomRTManager
{
  private String rtPlanLabel;
  private Date rtPlanDate;
  private Date rtPlanTime;
  private List<DoseReference> doseReferenceSequence;
  private List<FractionGroup> fractionGroupSequence;
  private List<Beam> beamSequence;
  private List<ReferencedStructureSet> referencedStructureSetSequence;
  /**
   * Starts at 0. loadContourn adds to it without resetting it first, and setRxdose overwrites it.
   */
  private double rxdose;
  /**
   * Read only by createDicomRT, which copies two of its UIDs into the referenced structure set
   * item. It is left null by the one-argument constructor.
   */
  private DicomObject dicomRTStructure;
  private DicomObject dicomRTDose;
  private FractionGroup fractionGroup;
  private ArrayList<ControlPoint> controlPointList;

  /**
   * Passes null as the main box to the superclass and sets up empty lists. Nothing is read until
   * loadContourn is called.
   */
  public DicomRTPlanManager(DicomObject attr)
  {
    super(null);
    this.dicomRT = attr;
    this.doseReferenceSequence = new ArrayList<>();

    this.fractionGroupSequence = new ArrayList<>();

    // Index 0 is an empty placeholder group until loadContourn replaces it with the groups read,
    // so setFractions and getFractions touch the plan's first group.
    this.fractionGroupSequence.add(new FractionGroup());

    this.beamSequence = new ArrayList<>();

    this.referencedStructureSetSequence = new ArrayList<>();
  }

  /**
   * Order matters here. dicomRTStructure must be set before createDicomRT reads its UIDs, and
   * createDicomRT must run before writeDicomRT writes the object it built. The lists are created
   * afterwards, so they start empty even though the new plan already holds one fraction group
   * item.
   */
  public DicomRTPlanManager(ProfileImageBox mainBox, DicomObject dicomRTDose, DicomObject dicomRTStructure)
  {
    super(mainBox);

    this.dicomRTStructure = dicomRTStructure;
    this.dicomRTDose = dicomRTDose;
    createDicomRT();
    writeDicomRT();

    this.doseReferenceSequence = new ArrayList<>();

    this.fractionGroupSequence = new ArrayList<>();

    this.fractionGroupSequence.add(new FractionGroup());

    this.beamSequence = new ArrayList<>();

    this.referencedStructureSetSequence = new ArrayList<>();
  }

  /**
   * Reads the label, date and time, then each sequence only if the plan contains it. Dose
   * references, beams and structure sets are appended to whatever the lists already hold. Fraction
   * groups instead clear their list first.
   */
  @Override
  public void loadContourn()
  {
    this.rtPlanLabel = this.dicomRT.getString(805961730);
    this.rtPlanDate = this.dicomRT.getDate(805961734);
    this.rtPlanTime = this.dicomRT.getDate(805961735);

    if (this.dicomRT.contains(805961744))
    {
      DicomElement doseReferenceSequence = this.dicomRT.get(805961744);

      for (int i = 0; i < doseReferenceSequence.countItems(); i++) {
        DicomObject doseReferenceAttr = doseReferenceSequence.getDicomObject(i);

        DoseReference doseReference = new DoseReference();
        doseReference.setDoseReferenceUID(doseReferenceAttr.getString(805961747));

        doseReference.setDoseReferenceStructureType(doseReferenceAttr.getString(805961748));

        doseReference.setDoseReferenceDescription(doseReferenceAttr.getString(805961750));

        doseReference.setDoseReferenceType(doseReferenceAttr.getString(805961760));

        this.doseReferenceSequence.add(doseReference);
      }

    }

    if (this.dicomRT.contains(805961840))
    {
      DicomElement fractionGroupSequence = this.dicomRT.get(805961840);
      // Clearing drops the placeholder at index 0, so index 0 becomes the plan's first group. If
      // the sequence is present but has no items, the list ends up empty.
      this.fractionGroupSequence.clear();

      for (int i = 0; i < fractionGroupSequence.countItems(); i++) {
        DicomObject fractionGroupAttr = fractionGroupSequence.getDicomObject(i);

        FractionGroup fractionGroup = new FractionGroup();
        // A missing fraction count reads as 0, which makes every beam in this group add 0 to
        // rxdose.
        fractionGroup.setNumberOfFractionsPlanned(fractionGroupAttr.getInt(805961848, 0));

        DicomElement referencedBeamSequence = fractionGroupAttr.get(806092804);

        // The null check lets a group have no referenced beams at all. Example: two beams of dose
        // 2.5 in a group of 4 fractions add 2.5 × 4 × 100 = 1000 each, 2000 in total. The fraction
        // count must be set before this loop, because the sum reads it back from the group.
        for (int j = 0; referencedBeamSequence != null && j < referencedBeamSequence.countItems(); j++) {
          DicomObject referencedBeamAttr = referencedBeamSequence.getDicomObject(j);

          ReferencedBeam referencedBeam = new ReferencedBeam();
          referencedBeam.setBeamDose(referencedBeamAttr.getDouble(805961860, 0.0D));

          referencedBeam.setBeamMeterset(referencedBeamAttr.getDouble(805961862, 0.0D));

          fractionGroup.getReferencedBeamSequence().add(referencedBeam);

          // total prescribed dose: beam dose per fraction times fractions, scaled by 100
          this.rxdose += referencedBeam.getBeamDose() * fractionGroup.getNumberOfFractionsPlanned() * 100.0D;
        }

        this.fractionGroupSequence.add(fractionGroup);
      }

    }

    if (this.dicomRT.contains(805961904))
    {
      DicomElement beamSequence = this.dicomRT.get(805961904);

      for (int i = 0; i < beamSequence.countItems(); i++) {
        DicomObject beamAttr = beamSequence.getDicomObject(i);

        // The local named doseReference holds a Beam here.
        Beam doseReference = new Beam();
        doseReference.setBeamDescription(beamAttr.getString(805961923));

        doseReference.setBeamName(beamAttr.getString(805961922));

        doseReference.setBeamNumber(beamAttr.getInt(805961920, 0));

        doseReference.setBeamType(beamAttr.getString(805961924));

        // Kept as the raw string, unlike the control point's weight, which is parsed as a double.
        doseReference.setFinalCumulativeMetersetWeight(beamAttr.getString(805961998));

        DicomElement controlPointSequence = beamAttr.get(805962001);

        for (int j = 0; j < controlPointSequence.countItems(); j++) {
          DicomObject controlPoint = controlPointSequence.getDicomObject(j);
          ControlPoint cp = new ControlPoint();
          // Missing control point values default to -1. A -1 from these getters therefore means
          // the attribute was absent, unless the file itself holds -1.
          cp.setControlPointIndex(controlPoint.getInt(805962002, -1));

          cp.setCumulativeMetersetWeight(controlPoint.getDouble(805962036, -1.0D));

          cp.setGantryAngle(controlPoint.getDouble(805962014, -1.0D));

          cp.setCollimatorAngle(controlPoint.getDouble(805962016, -1.0D));

          cp.setTableAngle(controlPoint.getDouble(805962018, -1.0D));

          // Replaces the default three-element array with whatever this attribute holds.
          cp.setIsocenterPosition(controlPoint.getDoubles(805962028));

          cp.setSourceToSurfaceDistance(controlPoint.getDouble(805962032, -1.0D));

          cp.setDoseRateSet(controlPoint.getDouble(805962005, -1.0D));

          DicomElement de = controlPoint.get(805962010);

          // Device positions are optional for each control point. Without them the list stays
          // empty, and the jaw and MLC getters return null.
          if (de != null) {
            for (int k = 0; k < de.countItems(); k++) {
              DicomObject dcm = de.getDicomObject(k);
              BeamLimitingDevicePosition bldp = new BeamLimitingDevicePosition();
              bldp.setBeamLimitingDevicePositionType(dcm.getString(805961912));

              bldp.setLeafJawPosition(dcm.getDoubles(805962012));

              cp.getBeamLimitingDevicePositions().add(bldp);
            }

          }

          // Control points are kept in file order, not sorted by their index value.
          doseReference.getControlPointList().add(cp);
        }
        this.beamSequence.add(doseReference);
      }

    }

    if (this.dicomRT.contains(806092896))
    {
      DicomElement referencedStructureSetSequence = this.dicomRT.get(806092896);

      for (int i = 0; i < referencedStructureSetSequence.countItems(); i++) {
        DicomObject doseReferenceAttr = referencedStructureSetSequence.getDicomObject(i);

        // The local named doseReference holds a ReferencedStructureSet here.
        ReferencedStructureSet doseReference = new ReferencedStructureSet();
        doseReference.setReferencedSOPClassUID(doseReferenceAttr.getString(528720));

        doseReference.setReferencedSOPInstanceUID(doseReferenceAttr.getString(528725));

        this.referencedStructureSetSequence.add(doseReference);
      }
    }
  }

  public void setRxdose(double rxdose)
  {
    this.rxdose = rxdose;
  }

  public double getRxdose() {
    return this.rxdose;
  }

  /**
   * Returns the list itself, so changes made by the caller show up in this manager.
   */
  public List<Beam> getBeamSequence() {
    return this.beamSequence;
  }

  /**
   * Builds a new plan object from scratch and replaces any existing dicomRT. Patient, study and
   * series values are copied from the main box's header. Two identifiers come from
   * UIDUtils.createUID, so each call yields new ones. Both mainBox and dicomRTStructure must be
   * non-null.
   */
  @Override
  public void createDicomRT()
  {
    DicomObject dicom = this.mainBox.getDicomHeader();
    this.dicomRT = new BasicDicomObject();
    this.dicomRT.putString(524293, VR.CS, "ISO_IR 192");

    this.dicomRT.putDate(524306, VR.DA, new Date());

    this.dicomRT.putDate(524307, VR.TM, new Date());

    this.dicomRT.putString(524310, VR.UI, "1.2.840.10008.5.1.4.1.1.481.5");

    this.dicomRT.putString(524312, VR.UI, UIDUtils.createUID());

    this.dicomRT.putString(524320, VR.DA, dicom.getString(524320));

    this.dicomRT.putString(524336, VR.TM, dicom.getString(524336));

    this.dicomRT.putString(524368, VR.SH, dicom.getString(524368));

    this.dicomRT.putString(524384, VR.CS, "RTPLAN");

    this.dicomRT.putString(524400, VR.LO, "LYRIA PACS");

    this.dicomRT.putNull(524432, VR.PN);

    this.dicomRT.putString(528400, VR.SH, "BRACHY");

    this.dicomRT.putString(528432, VR.LO, dicom.getString(528432));

    this.dicomRT.putString(528446, VR.LO, "LYRIA RadOnc Plan");

    this.dicomRT.putString(528528, VR.LO, "LYRIA RT");

    this.dicomRT.putString(1048592, VR.PN, dicom.getString(1048592));

    this.dicomRT.putString(1048608, VR.LO, dicom.getString(1048608));

    this.dicomRT.putString(1048624, VR.DA, dicom.getString(1048624));

    this.dicomRT.putString(1048626, VR.TM, dicom.getString(1048626));

    this.dicomRT.putString(1048640, VR.CS, dicom.getString(1048640));

    this.dicomRT.putString(1576960, VR.LO, "00000000000");

    this.dicomRT.putString(1576992, VR.LO, "00000000000");

    this.dicomRT.putString(2097165, VR.UI, dicom.getString(2097165));

    this.dicomRT.putString(2097166, VR.UI, UIDUtils.createUID());

    this.dicomRT.putString(2097168, VR.IS, dicom.getString(2097168));

    this.dicomRT.putInt(2097169, VR.IS, 1);

    this.dicomRT.putInt(2097171, VR.IS, 1);

    // These are the same three tags that loadContourn reads into rtPlanLabel, rtPlanDate and
    // rtPlanTime.
    this.dicomRT.putString(805961730, null, "Plan1");

    this.dicomRT.putDate(805961734, VR.DA, new Date());

    this.dicomRT.putDate(805961735, VR.TM, new Date());

    // An empty sequence, so loadContourn finds it present but with zero items.
    this.dicomRT.putSequence(805961744);

    // A single fraction group item with 0 fractions and an empty referenced beam sequence. Reading
    // it back gives one group with no beams, which adds nothing to rxdose.
    DicomElement refFractionSeq = this.dicomRT.putSequence(805961840);
    DicomObject fraction = new BasicDicomObject();
    fraction.putInt(805961841, null, 1);

    fraction.putInt(805961848, null, 0);

    fraction.putInt(805961856, null, 0);

    fraction.putSequence(806092804);

    refFractionSeq.addDicomObject(fraction);

    // An empty beam sequence, so loadContourn adds no beams for a freshly created plan.
    this.dicomRT.putSequence(805961904);

    // Copies the structure set's own values from the same two tags this plan fills near the top of
    // this method.
    DicomElement refStrSetSeq = this.dicomRT.putSequence(806092896);
    DicomObject strSet = new BasicDicomObject();
    strSet.putString(528720, VR.UI, this.dicomRTStructure.getString(524310));

    strSet.putString(528725, VR.UI, this.dicomRTStructure.getString(524312));

    refStrSetSeq.addDicomObject(strSet);

    this.dicomRT.putString(131088, VR.UI, "1.2.840.10008.1.2");

    this.dicomRTFile = getDicomRTStructureFile(this.dicomRT);
  }

  /**
   * Does nothing when no file was set. A write error is printed to standard error and not
   * rethrown, so callers cannot tell that the write failed.
   */
  @Override
  public void writeDicomRT()
  {
    try
    {
      if (this.dicomRTFile != null)
        DicomUtils.writeDicomObject(this.dicomRT, this.dicomRTFile); 
    } catch (IOException ex) {
      System.err.println(ex);
    }
  }

  /**
   * Changes only the in-memory group at index 0. The dicomRT object is not touched, so a later
   * writeDicomRT writes the old count, and rxdose is not recomputed.
   */
  public void setFractions(int fractions)
  {
    this.fractionGroupSequence.get(0).setNumberOfFractionsPlanned(fractions);
  }

  public int getFractions() {
    return this.fractionGroupSequence.get(0).getNumberOfFractionsPlanned();
  }

  public void setBeamSequence(List<Double> gantryArray, List<Double> weightArray)
  {
  }

  /**
   * Holds one dose reference item. The ORGAN_AT_RISK default is replaced by whatever loadContourn
   * reads from the item.
   */
  private class DoseReference
  {
    private String doseReferenceUID;
    private String doseReferenceStructureType;
    private String doseReferenceDescription;
    private String doseReferenceType = "ORGAN_AT_RISK";

    private DoseReference()
    {
    }

    public String getDoseReferenceUID()
    {
      return this.doseReferenceUID;
    }

    public void setDoseReferenceUID(String doseReferenceUID) {
      this.doseReferenceUID = doseReferenceUID;
    }

    public String getDoseReferenceStructureType() {
      return this.doseReferenceStructureType;
    }

    public void setDoseReferenceStructureType(String doseReferenceStructureType) {
      this.doseReferenceStructureType = doseReferenceStructureType;
    }

    public String getDoseReferenceDescription() {
      return this.doseReferenceDescription;
    }

    public void setDoseReferenceDescription(String doseReferenceDescription) {
      this.doseReferenceDescription = doseReferenceDescription;
    }

    public String getDoseReferenceType() {
      return this.doseReferenceType;
    }

    public void setDoseReferenceType(String doseReferenceType) {
      this.doseReferenceType = doseReferenceType;
    }
  }

  /**
   * One fraction group: its fraction count and the referenced beams that loadContourn reads for
   * it.
   */
  private class FractionGroup
  {
    private int numberOfFractionsPlanned;
    private List<DicomRTPlanManager.ReferencedBeam> referencedBeamSequence = new ArrayList<>();

    public FractionGroup() {
    }

    public int getNumberOfFractionsPlanned() {
      return this.numberOfFractionsPlanned;
    }

    public void setNumberOfFractionsPlanned(int numberOfFractionsPlanned) {
      this.numberOfFractionsPlanned = numberOfFractionsPlanned;
    }

    public List<DicomRTPlanManager.ReferencedBeam> getReferencedBeamSequence() {
      return this.referencedBeamSequence;
    }

    public void setReferencedBeamSequence(List<DicomRTPlanManager.ReferencedBeam> referencedBeamSequence) {
      this.referencedBeamSequence = referencedBeamSequence;
    }
  }

  /**
   * Dose and meterset of one referenced beam. Only the dose feeds rxdose.
   */
  private class ReferencedBeam
  {
    private double beamDose;
    private double beamMeterset;

    private ReferencedBeam()
    {
    }

    public double getBeamDose()
    {
      return this.beamDose;
    }

    public void setBeamDose(double beamDose) {
      this.beamDose = beamDose;
    }

    public double getBeamMeterset() {
      return this.beamMeterset;
    }

    public void setBeamMeterset(double beamMeterset) {
      this.beamMeterset = beamMeterset;
    }
  }

  /**
   * One beam as read from the plan, with its control points in file order. Callers reach it
   * through getBeamSequence.
   */
  public class Beam
  {
    private int beamNumber;
    private String beamName;
    private String beamDescription;
    private String beamType;
    private String finalCumulativeMetersetWeight;
    private List<ControlPoint> controlPointList = new ArrayList<>();

    public Beam()
    {
    }

    public int getBeamNumber()
    {
      return this.beamNumber;
    }

    public void setBeamNumber(int beamNumber) {
      this.beamNumber = beamNumber;
    }

    public String getBeamName() {
      return this.beamName;
    }

    public void setBeamName(String beamName) {
      this.beamName = beamName;
    }

    public String getBeamDescription() {
      return this.beamDescription;
    }

    public void setBeamDescription(String beamDescription) {
      this.beamDescription = beamDescription;
    }

    public String getBeamType() {
      return this.beamType;
    }

    public void setBeamType(String beamType) {
      this.beamType = beamType;
    }

    public String getFinalCumulativeMetersetWeight() {
      return this.finalCumulativeMetersetWeight;
    }

    public void setFinalCumulativeMetersetWeight(String finalCumulativeMetersetWeight) {
      this.finalCumulativeMetersetWeight = finalCumulativeMetersetWeight;
    }

    public List<ControlPoint> getControlPointList() {
      return this.controlPointList;
    }

    public void setControlPointList(List<ControlPoint> controlPointList) {
      this.controlPointList = controlPointList;
    }
  }

  /**
   * One control point of a beam. Angles and weights keep -1 when absent, and the jaw and MLC
   * getters search its device positions by type text.
   */
  public class ControlPoint
  {
    private int controlPointIndex;
    private double doseRateSet;
    private double gantryAngle;
    private double[] isocenterPosition = new double[3];

    private double sourceToSurfaceDistance;
    private double cumulativeMetersetWeight;
    private double collimatorAngle;
    private double tableAngle;
    private List<BeamLimitingDevicePosition> beamLimitingDevicePositions = new ArrayList<>();

    public ControlPoint() {
    }

    public int getControlPointIndex() {
      return this.controlPointIndex;
    }

    public void setControlPointIndex(int controlPointIndex) {
      this.controlPointIndex = controlPointIndex;
    }

    public double getDoseRateSet() {
      return this.doseRateSet;
    }

    public void setDoseRateSet(double doseRateSet) {
      this.doseRateSet = doseRateSet;
    }

    public double getGantryAngle() {
      return this.gantryAngle;
    }

    public void setGantryAngle(double gantryAngle) {
      this.gantryAngle = gantryAngle;
    }

    public double[] getIsocenterPosition() {
      return this.isocenterPosition;
    }

    public void setIsocenterPosition(double[] isocenterPosition) {
      this.isocenterPosition = isocenterPosition;
    }

    public double getSourceToSurfaceDistance() {
      return this.sourceToSurfaceDistance;
    }

    public void setSourceToSurfaceDistance(double sourceToSurfaceDistance) {
      this.sourceToSurfaceDistance = sourceToSurfaceDistance;
    }

    public double getCumulativeMetersetWeight() {
      return this.cumulativeMetersetWeight;
    }

    public void setCumulativeMetersetWeight(double cumulativeMetersetWeight) {
      this.cumulativeMetersetWeight = cumulativeMetersetWeight;
    }

    public double getCollimatorAngle() {
      return this.collimatorAngle;
    }

    public double getTableAngle() {
      return this.tableAngle;
    }

    public void setCollimatorAngle(double collimatorAngle) {
      this.collimatorAngle = collimatorAngle;
    }

    public void setTableAngle(double tableAngle) {
      this.tableAngle = tableAngle;
    }

    public List<BeamLimitingDevicePosition> getBeamLimitingDevicePositions() {
      return this.beamLimitingDevicePositions;
    }

    /**
     * Returns the positions of the first device whose type contains the given text, which is a
     * substring match, not an equality test. Returns null when nothing matches. Example: with only
     * MLCX and ASYMY devices, getJawX finds no ASYMX, then X matches MLCX, so it returns the MLCX
     * positions.
     */
    private double[] getJaw(String type)
    {
      for (BeamLimitingDevicePosition bldp : getBeamLimitingDevicePositions()) {
        if (bldp.getBeamLimitingDevicePositionType().contains(type)) {
          return bldp.getLeafJawPosition();
        }
      }
      return null;
    }

    /**
     * Tries ASYMX first, because a search for plain X could stop at an earlier device that only
     * contains X.
     */
    public double[] getJawX() {
      double[] jaw = getJaw("ASYMX");
      if (jaw != null) {
        return jaw;
      }
      return getJaw("X");
    }

    public double[] getJawY() {
      double[] jaw = getJaw("ASYMY");
      if (jaw != null) {
        return jaw;
      }
      return getJaw("Y");
    }

    public double[] getMLCY() {
      return getJaw("MLCY");
    }

    public double[] getMLCX() {
      return getJaw("MLCX");
    }
  }

  /**
   * One device entry of a control point: its type text and its position array, both stored as
   * read.
   */
  public class BeamLimitingDevicePosition
  {
    private String beamLimitingDevicePositionType;
    private double[] leafJawPosition;

    public BeamLimitingDevicePosition()
    {
    }

    public String getBeamLimitingDevicePositionType()
    {
      return this.beamLimitingDevicePositionType;
    }

    public void setBeamLimitingDevicePositionType(String beamLimitingDevicePositionType) {
      this.beamLimitingDevicePositionType = beamLimitingDevicePositionType;
    }

    public double[] getLeafJawPosition() {
      return this.leafJawPosition;
    }

    public void setLeafJawPosition(double[] leafJawPosition) {
      this.leafJawPosition = leafJawPosition;
    }
  }

  /**
   * The class and instance UIDs of one structure set that the plan points to.
   */
  private class ReferencedStructureSet
  {
    private String referencedSOPClassUID;
    private String referencedSOPInstanceUID;

    private ReferencedStructureSet()
    {
    }

    public String getReferencedSOPClassUID()
    {
      return this.referencedSOPClassUID;
    }

    public void setReferencedSOPClassUID(String referencedSOPClassUID) {
      this.referencedSOPClassUID = referencedSOPClassUID;
    }

    public String getReferencedSOPInstanceUID() {
      return this.referencedSOPInstanceUID;
    }

    public void setReferencedSOPInstanceUID(String referencedSOPInstanceUID) {
      this.referencedSOPInstanceUID = referencedSOPInstanceUID;
    }
  }
}
