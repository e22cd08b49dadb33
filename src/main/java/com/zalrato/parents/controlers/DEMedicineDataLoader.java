package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEMedicineDataList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the medicines of the responsible's students: data.students[], each with its idStudent,
 * name, time rules and medicines. With an idStudent set, only that student is asked for and its
 * medicines are kept in getMedicineDataList.
 */
public class DEMedicineDataLoader extends DEServiceCaller {

    private Long idStudent;
    private JSONArray students = new JSONArray();
    private final DEMedicineDataList medicineDataList = new DEMedicineDataList();

    public DEMedicineDataLoader(Activity activity) {
        super(activity, "medicineService", "getMedicines");
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/medicineService.php";
    }

    public void setIdStudent(Long idStudent) {
        this.idStudent = idStudent;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject parameters = new JSONObject().put("registerCode", getRegisterCode());
        if (idStudent != null)
            parameters.put("idStudent", idStudent);
        return parameters;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        if (!response.isResponseOk())
            return;
        students = json.getJSONObject("data").getJSONArray("students");
        if (idStudent == null)
            return;
        // a student missing from the answer has no medicines
        JSONObject student = new JSONObject();
        for (int i = 0; i < students.length(); i++) {
            if (students.getJSONObject(i).optLong("idStudent") == idStudent)
                student = students.getJSONObject(i);
        }
        medicineDataList.load(idStudent, student);
    }

    /** Each student as the server sent it: the form DEMedicineDataList.load reads. */
    public JSONArray getStudents() {
        return students;
    }

    public DEMedicineDataList getMedicineDataList() {
        return medicineDataList;
    }
}
